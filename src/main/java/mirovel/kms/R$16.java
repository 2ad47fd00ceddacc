package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;

/**
 * Body of sm4GcmEncryptBytesOrig; R has already rejected an empty iv or aad and null data.
 */
final class R$16 extends KeyOperation<byte[]> {private byte[] iv; private byte[] aad; private byte[] data; private R outer;R$16(R r, byte[] iv, byte[] aad, byte[] data){this.outer = r;this. iv = iv;this. aad = aad;this. data = data;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    return  CardCrypto.sm4GcmEncrypt(outer.sdf,session.keyHandle,iv,aad,data);
                }
}
