package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.c;

/**
 * Body of decryptBytes. It expects bytes in the form encryptBytes returns; fromDer parses them before
 * c.a decrypts.
 */
final class R$23 extends Q<byte[]> { private byte[] ciphertext; private R outer;R$23(R r, byte[] ciphertext){this.outer = r;this. ciphertext = ciphertext;}

                @Override
                public byte[] a(O session) throws KMSException {
                    SymmetricCiphertext cip = SymmetricCiphertextUtil.fromDer(ciphertext);
                    return c.a(outer.sdf, session.aq, cip);
                }
}
