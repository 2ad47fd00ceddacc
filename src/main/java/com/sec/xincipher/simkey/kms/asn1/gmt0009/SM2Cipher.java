package com.sec.xincipher.simkey.kms.asn1.gmt0009;

import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The GM/T 0009 SM2Cipher of {@link tech.mirovel.pkcs.gmt0009.SM2Cipher}, also built from and
 * turned into the card's ECCCipher.
 */
public class SM2Cipher extends tech.mirovel.pkcs.gmt0009.SM2Cipher {

    public SM2Cipher(ECCCipher eccCipher) {
        super(SDFEntitySetterUtil.getEccCipherBlob2Bytes(eccCipher), false);
    }

    private SM2Cipher(byte[] cipherC132No04) {
        super(cipherC132No04, false);
    }

    private SM2Cipher(ASN1Sequence sequence) {
        super(sequence);
    }

    /**
     * From this type, the parent type, a SEQUENCE or its DER bytes.
     */
    public static SM2Cipher getInstance(Object cipher) {
        if (cipher instanceof SM2Cipher) {
            return (SM2Cipher) cipher;
        } else if (cipher instanceof tech.mirovel.pkcs.gmt0009.SM2Cipher) {
            return new SM2Cipher(((tech.mirovel.pkcs.gmt0009.SM2Cipher) cipher).getCipherC132No04());
        } else if (cipher != null) {
            return new SM2Cipher(ASN1Sequence.getInstance(cipher));
        }
        return null;
    }

    public ECCCipher getECCCipher() {
        return SDFEntitySetterUtil.getBytes2EccCipherBlob(getCipherC132No04());
    }
}
