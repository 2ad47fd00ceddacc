package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.impl.BaseClientEncryption;

import tech.mirovel.dove.encoding.Base64NoCR;

/**
 * 本地加解密：子类用用户密钥做 CBC 加解密与 MAC，本类把结果编码为 SymmetricCiphertext DER 的 Base64
 */
public abstract class AbstractLocalEncryption extends BaseClientEncryption {

    protected final String userId;
    protected final String secret;

    protected AbstractLocalEncryption(String userId, String secret) {
        this.userId = userId;
        this.secret = secret;
    }

    protected abstract SymmetricCiphertext computeMac(byte[] msg) throws KMSException;

    /**
     * @param iv 为 null 时随机生成
     */
    protected abstract SymmetricCiphertext encryptCbc(byte[] data, byte[] iv) throws KMSException;

    protected abstract byte[] decryptCiphertext(SymmetricCiphertext sc) throws KMSException;

    /**
     * SM4-CBC 加密，随机IV
     *
     * @return SymmetricCiphertext DER 的 Base64
     */
    public String encrypt(byte[] data) throws KMSException {
        return encrypt(data, null);
    }

    /**
     * SM4-CBC 加密
     *
     * @return SymmetricCiphertext DER 的 Base64
     */
    public String encrypt(byte[] data, byte[] iv) throws KMSException {
        return SymmetricCiphertextUtil.toBase64(encryptCbc(data, iv));
    }

    /**
     * @param base64Ciphertext encrypt 的结果
     * @return 明文
     */
    public byte[] decrypt(String base64Ciphertext) throws KMSException {
        return decryptCiphertext(SymmetricCiphertextUtil.fromDer(Base64NoCR.decode(base64Ciphertext)));
    }

    /**
     * HMAC-SM3
     *
     * @return MAC 的 SymmetricCiphertext DER 的 Base64
     */
    public String mac(byte[] msg) throws KMSException {
        return SymmetricCiphertextUtil.toBase64(computeMac(msg));
    }
}
