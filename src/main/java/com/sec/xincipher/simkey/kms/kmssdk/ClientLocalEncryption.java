package com.sec.xincipher.simkey.kms.kmssdk;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.constant.SimkeyFpeAlphabet;

import java.util.List;

/**
 * 用户密钥在本地的保留格式加密与 SM4-GCM
 */
public interface ClientLocalEncryption {

    String fpeEncrypt(List<SimkeyFpeAlphabet> alphabets, byte[] tweak, String srcText) throws KMSException;

    String fpeDecrypt(List<SimkeyFpeAlphabet> alphabets, byte[] tweak, String encText) throws KMSException;

    /**
     * @return 密文||tag 的 Base64
     */
    String sm4GcmEncrypt(byte[] data, byte[] iv, byte[] aad) throws KMSException;

    byte[] sm4GcmDecrypt(String base64CipherText, byte[] iv, byte[] aad) throws KMSException;
}
