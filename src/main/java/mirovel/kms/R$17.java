package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;

/**
 * Body of sm4GcmDecryptBytesOrig; R has already rejected an empty iv, aad or ciphertext.
 */
final class R$17 extends KeyOperation<byte[]> {private byte[] iv; private byte[] aad; private byte[] cipher; private R outer;R$17(R r, byte[] iv, byte[] aad, byte[] cipher){this.outer = r;this. iv = iv;this. aad = aad;this. cipher = cipher;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return CardCrypto.sm4GcmDecrypt(outer.sdf,session.keyHandle,iv,aad,cipher);
                }
}
