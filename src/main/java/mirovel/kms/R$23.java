package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.CardCrypto;

/**
 * Body of decryptBytes. It expects bytes in the form encryptBytes returns; fromDer parses them before
 * CardCrypto.decrypt decrypts.
 */
final class R$23 extends KeyOperation<byte[]> { private byte[] ciphertext; private R outer;R$23(R r, byte[] ciphertext){this.outer = r;this. ciphertext = ciphertext;}

                @Override
                public byte[] onInvoke(KeySession session) throws KMSException {
                    SymmetricCiphertext cip = SymmetricCiphertextUtil.fromDer(ciphertext);
                    return CardCrypto.decrypt(outer.sdf, session.keyHandle, cip);
                }
}
