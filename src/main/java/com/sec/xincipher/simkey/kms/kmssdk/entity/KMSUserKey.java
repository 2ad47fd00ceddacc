package com.sec.xincipher.simkey.kms.kmssdk.entity;

import lombok.Getter;

/**
 * KMS服务端下发的用户密钥：SM2加密(C1||C3||C2，C1 不含 04)后的 Base64
 */
@Getter
public final class KMSUserKey {
    private String encKey;
    private String hmacKey;
}
