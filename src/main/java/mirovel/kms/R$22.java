package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;

/**
 * Body of encryptBytes. CardCrypto.encryptCbc builds a SymmetricCiphertext and SymmetricCiphertextUtil.toDer turns it into bytes;
 * decryptBytes reads that form back through fromDer.
 */
final class R$22 extends KeyOperation<byte[]> {private byte[] data; private byte[] iv; private KMSKeyInfo kmsKeyInfo; private R outer;R$22(R r, byte[] data, byte[] iv, KMSKeyInfo kmsKeyInfo){this.outer = r;this. data = data;this. iv = iv;this. kmsKeyInfo = kmsKeyInfo;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext symmetricCiphertext = CardCrypto.encryptCbc(outer.sdf, session.keyHandle, data, iv, kmsKeyInfo);
                    return SymmetricCiphertextUtil.toDer(symmetricCiphertext);
                }
}
