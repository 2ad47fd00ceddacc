package com.sec.xincipher.simkey.kms.exception;

/**
 * 错误码. The KMS's own errors; an SDF card error keeps the card's return value as its code
 * (see {@link #convertSdfRvError}).
 */
public final class ErrorCodes {
    public static final CustomError PARAM_ERROR = new CustomError(10001, "参数错误");
    public static final CustomError BIZ_ISK_RANGE_ERROR = new CustomError(10002, "业务密钥索引须不小于2");
    public static final CustomError MASTER_KEY_NOT_INIT = new CustomError(10003, "主密钥未加载(initWhenStartup)");
    public static final CustomError HMAC_KEY_NOT_EXISTED = new CustomError(10004, "缺少sm3hmac");
    public static final CustomError HMAC_VALUE_NOT_MATCH = new CustomError(10005, "sm3hmac不匹配");
    public static final CustomError P7_SM2_ENC_ERROR = new CustomError(10006, "P7运算错误");
    public static final CustomError FPE_ENCRYPT_ERROR = new CustomError(10007, "FPE加密错误");
    public static final CustomError FPE_DECRYPT_ERROR = new CustomError(10008, "FPE解密错误");
    public static final CustomError OTP_ERROR = new CustomError(10009, "动态口令错误");
    public static final CustomError SM4_GCM_ERROR = new CustomError(10010, "SM4-GCM错误");
    public static final CustomError ASN1_ENCODE_ERROR = new CustomError(10011, "ASN.1编码错误");
    public static final CustomError SYMMETRICS_CIPHER_ASN1_ERROR = new CustomError(10012, "对称密文ASN.1解析错误");
    public static final CustomError BASE64_ENCODE_ERROR = new CustomError(10013, "Base64错误");
    public static final CustomError USER_ENCKEY_EMPTY = new CustomError(10014, "用户加密密钥为空");
    public static final CustomError USER_HMACKEY_EMPTY = new CustomError(10015, "用户HMAC密钥为空");
    public static final CustomError USER_KEY_DEC_ERROR = new CustomError(10016, "用户密钥解密错误");
    public static final CustomError HTTP_CAL_MAC_ERROR = new CustomError(10017, "请求签名错误");
    public static final CustomError HTTP_REQUEST_ERROR = new CustomError(10018, "KMS服务端请求失败");

    /**
     * A card call failed: the code is the card's return value, the message names the function.
     */
    public static CustomError convertSdfRvError(int rv, String function) {
        return new CustomError(rv, function + " failed, rv=0x" + Integer.toHexString(rv));
    }
}
