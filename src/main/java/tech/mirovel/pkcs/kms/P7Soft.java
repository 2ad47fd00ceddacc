/*
 * Does the same two PKCS#7 operations with a raw SM2 private key held in memory, signing and
 * decrypting in software.
 */
package tech.mirovel.pkcs.kms;

import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.pkcs.gmt0010.p7envelope.P7Envelope;
import tech.mirovel.pkcs.gmt0010.p7sign.PKCS7Util;

public class P7Soft extends P7Common {

    public static byte[] p7sign(byte[] sm2PrivKeyData, byte[] plain, byte[] signCert) throws Exception {
        // This fixed ID goes into the SM2 signature, so verifiers must use the same ID.
        String userId = "1234567812345678";
        byte[] sign = SM2UtilsC132No04.sign(userId.getBytes(), sm2PrivKeyData, plain);
        return PKCS7Util.signP7SM2(plain, sign, signCert);
    }

    public static byte[] p7Decrypt(byte[] sm2PrivKeyData, byte[] p7Envelope) throws Exception {
        P7Envelope envelope = new P7Envelope();
        // Both the key unwrapping and the content decryption happen inside P7Envelope.
        return envelope.decodeP7EnvelopedData(sm2PrivKeyData, p7Envelope);
    }
}
