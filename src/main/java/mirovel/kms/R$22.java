package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.kms.kmssdf.c;

/**
 * Body of encryptBytes. c.a builds a SymmetricCiphertext and SymmetricCiphertextUtil.toDer turns it into bytes;
 * decryptBytes reads that form back through fromDer.
 */
final class R$22 extends Q<byte[]> {private byte[] data; private byte[] iv; private KMSKeyInfo kmsKeyInfo; private R outer;R$22(R r, byte[] data, byte[] iv, KMSKeyInfo kmsKeyInfo){this.outer = r;this. data = data;this. iv = iv;this. kmsKeyInfo = kmsKeyInfo;}

                @Override
                public byte[] a(O session) throws KMSException {
                    SymmetricCiphertext symmetricCiphertext = c.a(outer.sdf, session.aq, data, iv, kmsKeyInfo);
                    return SymmetricCiphertextUtil.toDer(symmetricCiphertext);
                }
}
