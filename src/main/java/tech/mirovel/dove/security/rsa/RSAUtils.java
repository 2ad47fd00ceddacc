package tech.mirovel.dove.security.rsa;

import java.security.interfaces.RSAPublicKey;

import tech.mirovel.dove.security.HexStringConvert;

/**
 * RSA 公钥工具
 */
public class RSAUtils {

    /**
     * 公钥的 X.509 (SubjectPublicKeyInfo) DER 编码, 大写十六进制
     */
    public static String toHexPublicKey(RSAPublicKey publicKey) {
        return HexStringConvert.parseByte2HexStr(publicKey.getEncoded());
    }
}
