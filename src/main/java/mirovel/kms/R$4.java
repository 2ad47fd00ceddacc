package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.gmt0009.SM2Cipher;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;
import com.sec.xincipher.simkey.sdf.SDFEntitySetterUtil;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * Body of sm2Encrypt. It works only from the caller's public key; session.keyHandle is not used here.
 */
final class R$4 extends KeyOperation {private byte[] publicKeyXY; private boolean with04; private byte[] data; private R outer;R$4(R r, byte[] publicKeyXY, boolean with04, byte[] data){this.outer = r;this. publicKeyXY = publicKeyXY;this. with04 = with04;this. data = data;}

                @Override
                public SM2Cipher onInvoke(KeySession session) throws KMSException {
                    ECCrefPublicKey eCCrefPublicKey = new ECCrefPublicKey();

                    byte[] tempPublicKey = publicKeyXY;
                    // Same prefix rule as sm2Verify: with04 drops the first byte, so 65 bytes
                    // become 64.
                    if(with04){
                        tempPublicKey = ByteUtil.subBytes(publicKeyXY,1,publicKeyXY.length - 1);
                    }
                    String strPublicKeyFAll = HexStringConvert.parseByte2HexStr(tempPublicKey);
                    SDFEntitySetterUtil.setEccPublicKeyBlob(eCCrefPublicKey, strPublicKeyFAll);

                    ECCCipher eCCCipher = new ECCCipher();
                    int rv;
                    if ((rv = outer.sdf.SDF_ExternalEncrypt_ECC(CardState.getInstance().sessionHandle, 133120L,eCCrefPublicKey,data,data.length,eCCCipher))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"SDF_ExternalEncrypt_ECC"));
                    }

                    // The ECCCipher is wrapped in SM2Cipher; sm2Decrypt unwraps it again with
                    // getECCCipher.
                    return new SM2Cipher(eCCCipher);
                }
}
