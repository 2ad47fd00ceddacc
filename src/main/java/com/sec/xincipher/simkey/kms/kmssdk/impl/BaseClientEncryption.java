package com.sec.xincipher.simkey.kms.kmssdk.impl;

import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.entity.KMSUserKey;

import java.util.HashMap;
import java.util.Map;

import mirovel.kms.KmsClient;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * 向KMS服务端申请用户密钥
 */
public abstract class BaseClientEncryption {

    /**
     * @param client    KMS客户端
     * @param publicKey 接收密钥的SM2公钥 X||Y
     * @return 以 publicKey 做SM2加密的用户密钥
     */
    public static KMSUserKey requestUserKey(KmsClient client, byte[] publicKey, String userId, String secret) throws KMSException {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("secret", secret);
        params.put("publicKey", HexStringConvert.parseByte2HexStr(publicKey));
        return client.request("/user/key", params, KMSUserKey.class);
    }
}
