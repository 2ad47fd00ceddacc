/*
 * Declares keyed encryption, decryption and digest over byte arrays, each taking the SecretKey per
 * call and able to reject it with InvalidKeyException.
 */
package mirovel.kms;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

public interface KeyedTransform {
    byte[] encrypt(SecretKey k, byte[] plaintext) throws InvalidKeyException;
    byte[] decrypt(SecretKey k, byte[] ciphertext) throws InvalidKeyException;
    byte[] digest(SecretKey k, byte[] plaintext) throws InvalidKeyException;
}
