/*
 * Builds SM2 PKCS#7 signatures and opens PKCS#7 envelopes while the private key stays encrypted,
 * sending every private-key operation to a caller-supplied KMS callback. Signing hashes the data
 * with SM3 tied to the certificate's public key, has the callback sign it, then wraps the result.
 * Decryption has the callback unwrap the content key, then decrypts locally with SM4.
 */
package tech.mirovel.pkcs.kms;

import tech.mirovel.crypto.KMSFunc;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.PrivSignPreProccess;
import tech.mirovel.dove.security.cer.CerUtil;
import tech.mirovel.dove.security.sm4.SM4Util;
import tech.mirovel.pkcs.gmt0010.p7envelope.P7EnvelopeUtil;
import tech.mirovel.pkcs.gmt0010.p7sign.PKCS7Util;

/**
 * 工具说明，内部密钥的加解密外部实现
 */
public class P7SDF extends P7Common {

    public static byte[] sm2sign(byte[] encryptedPrivKey, byte[] plain, byte[] signCert, KMSFunc.SM2Sign func) throws Exception {
        // The digest includes the public key taken from signCert, so the certificate must match
        // the encrypted private key.
        byte[] preProccessRes = PrivSignPreProccess.sm3WithPreProccessRight(plain, CerUtil.getPublicKeyHex(signCert));
        byte[] sign = func.sm2Sign(encryptedPrivKey, preProccessRes).getRSPlain();
        return PKCS7Util.signP7SM2(plain, sign, signCert);
    }


    public static byte[] p7Decrypt(byte[] encryptedPrivKey, byte[] p7Envelope, KMSFunc.SM2Decrypt func) throws Exception {
        P7EnvelopeUtil.P7EnvelopeKeyData keyData = P7EnvelopeUtil.decodeP7EnvelopedData(p7Envelope);
        byte[] decryptedKey = func.sm2Decrypt(encryptedPrivKey, keyData.encryptedKey);
        // SM4Util takes its key as a hex string, hence this conversion.
        String decryptedKeyHex = HexStringConvert.parseByte2HexStr(decryptedKey);
        return SM4Util.decryptData_CBC(keyData.encryptData, decryptedKeyHex, true, keyData.iv);
    }

}
