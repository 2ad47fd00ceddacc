/*
 * Reads a DER Enveloped message and pulls out the three values needed to open it, leaving the
 * decryption itself to callers such as P7Envelope.
 */
package tech.mirovel.pkcs.gmt0010.p7envelope;

import tech.mirovel.pkcs.gmt0009.SM2Cipher;
import tech.mirovel.pkcs.gmt0010.EncryptedContentInfo;
import tech.mirovel.pkcs.gmt0010.Enveloped;
import tech.mirovel.pkcs.gmt0010.EnvelopedData;

/**
 * GM/T 0010 数字信封（Enveloped）的解析
 */
public class P7EnvelopeUtil {

    /**
     * 解开数字信封所需的数据
     */
    public static class P7EnvelopeKeyData {
        /** 第一个接收者的SM2加密的会话密钥 */
        public SM2Cipher encryptedKey;
        /** SM4-CBC密文 */
        public byte[] encryptData;
        /** 内容加密算法参数中的IV */
        public byte[] iv;
    }

    /**
     * @param p7 Enveloped 的DER编码
     */
    public static P7EnvelopeKeyData decodeP7EnvelopedData(byte[] p7) {
        // Parsing goes from Enveloped to its EnvelopedData and then to the EncryptedContentInfo;
        // malformed input fails inside these getInstance calls.
        EnvelopedData envelopedData = Enveloped.getInstance(p7).getEnvelopedData();
        EncryptedContentInfo contentInfo = envelopedData.getEncryptedContentInfo();

        P7EnvelopeKeyData keyData = new P7EnvelopeKeyData();
        // Only the first recipient is used. An envelope from P7Common.p7Encrypt has exactly one,
        // and an empty recipient set would throw ArrayIndexOutOfBoundsException here.
        keyData.encryptedKey = envelopedData.getRecipientInfos()[0].getEncryptedKey();
        keyData.encryptData = contentInfo.getEncryptedContent().getEncryptedContent();
        // The IV comes from the content-encryption algorithm's parameters, where p7Encrypt stores
        // it.
        keyData.iv = contentInfo.getContentEncryptionAlgorithmIdentifier().getIv();
        return keyData;
    }
}
