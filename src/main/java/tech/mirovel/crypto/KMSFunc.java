/*
 * Callback types that hand SM2 signing and decryption to code holding the protected private key.
 * encKey is passed through untouched, and either call may throw any Exception.
 */
package tech.mirovel.crypto;

import tech.mirovel.pkcs.gmt0009.SM2Cipher;
import tech.mirovel.pkcs.gmt0009.SM2Signature;

/**
 * 私钥在外部（如密码卡）使用的SM2运算。encKey是受保护的私钥，只交给实现方，本地不解开。
 */
public interface KMSFunc {

    /**
     * 对摘要签名。hash是已做Z值预处理的SM3摘要 SM3(Z||M)，32字节。
     */
    @FunctionalInterface
    interface SM2Sign {
        SM2Signature sm2Sign(byte[] encKey, byte[] hash) throws Exception;
    }

    /**
     * 解密SM2密文，返回明文（数字信封中为SM4会话密钥）。
     */
    @FunctionalInterface
    interface SM2Decrypt {
        byte[] sm2Decrypt(byte[] encKey, SM2Cipher cipher) throws Exception;
    }
}
