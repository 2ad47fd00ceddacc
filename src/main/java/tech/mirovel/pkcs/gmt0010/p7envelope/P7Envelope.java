/*
 * Opens an envelope in software. P7EnvelopeUtil extracts the wrapped key, the ciphertext and the
 * IV. The SM2 private key recovers the SM4 content key, and SM4-CBC with the carried IV returns
 * the plaintext.
 */
package tech.mirovel.pkcs.gmt0010.p7envelope;

import java.io.IOException;
import java.security.GeneralSecurityException;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.security.sm4.SM4Util;

/**
 * 用SM2私钥（软件）解开数字信封
 */
public class P7Envelope {

    /**
     * @param sm2PrivKey SM2私钥
     * @param p7         Enveloped 的DER编码
     * @return 原文
     * @throws GeneralSecurityException 私钥解不开会话密钥时
     */
    public byte[] decodeP7EnvelopedData(byte[] sm2PrivKey, byte[] p7) throws IOException, GeneralSecurityException {
        P7EnvelopeUtil.P7EnvelopeKeyData keyData = P7EnvelopeUtil.decodeP7EnvelopedData(p7);
        // A null result is the failure signal from SM2 decryption, checked just below.
        byte[] key = SM2UtilsC132No04.decrypt(sm2PrivKey, keyData.encryptedKey.getCipherC132No04());
        if (key == null) {
            throw new GeneralSecurityException("SM2 decrypt of the content key failed");
        }
        // SM4Util takes the key as a hex string, so the raw key bytes are converted first.
        return SM4Util.decryptData_CBC(keyData.encryptData, HexStringConvert.parseByte2HexStr(key), true, keyData.iv);
    }
}
