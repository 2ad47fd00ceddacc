package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.gmt0009.SM2Cipher;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.sdf.ECCCipher;
import com.sec.xincipher.simkey.sdf.MyLong;

import tech.mirovel.dove.num.ByteUtil;

/**
 * Body of sm2Decrypt. The device decrypts with the encrypted private key passed in, together with
 * session.keyHandle.
 */
final class R$5 extends KeyOperation<byte[]> {private SM2Cipher sm2Cipher; private byte[] encryptedPrivKey; private R outer;R$5(R r, SM2Cipher sm2Cipher, byte[] encryptedPrivKey){this.outer = r;this. sm2Cipher = sm2Cipher;this. encryptedPrivKey = encryptedPrivKey;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SM2Cipher smCipher = SM2Cipher.getInstance(sm2Cipher);
                    ECCCipher eCCCipher = smCipher.getECCCipher();

                    // The buffer is sized from the length of eCCCipher.C and later trimmed to the
                    // length the device reports.
                    byte[] plain = new byte[eCCCipher.C.length];
                    MyLong plainLen = new MyLong(eCCCipher.C.length);
                    int rv;
                    if ((rv = outer.sdf.AISEC_SM2_Decrypt(CardState.getInstance().sessionHandle, session.keyHandle,encryptedPrivKey,eCCCipher, plain,plainLen))!=0){
                        throw new KMSException(ErrorCodes.convertSdfRvError(rv,"AISEC_SM2_Decrypt"));
                    }
                    plain = ByteUtil.subBytes(plain, 0, (int)plainLen.value);
                    return plain;
                }
}
