/*
 * Thin wrappers over HexStringConvert, plus the fixed 32-byte big-endian form that SM2 coordinates
 * take.
 */
package tech.mirovel.dove.security.sm2;

import java.math.BigInteger;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * SM2 用到的十六进制与定长整数转换
 */
public class Util {

    /** 字节数组转大写十六进制字符串 */
    public static String byteToHex(byte[] b) {
        return HexStringConvert.parseByte2HexStr(b);
    }

    /** 十六进制字符串 (大小写均可) 转字节数组 */
    public static byte[] hexToByte(String hex) {
        return HexStringConvert.parseHexStr2Byte(hex);
    }

    /** 日志用的十六进制字符串 */
    public static String getHexString(byte[] b) {
        return byteToHex(b);
    }

    /**
     * 非负整数转 32 字节大端数组: 去掉 toByteArray 的符号字节, 不足 32 字节左补 0
     */
    public static byte[] byteConvert32Bytes(BigInteger n) {
        // For example, a value with its top bit set gives 33 bytes with a leading 0x00, and the
        // last 32 are kept; the value 1 gives 0x01 at index 31. Values of 2^256 or more would lose
        // their leading bytes.
        return ByteUtil.copyFixedLength(n.toByteArray(), new byte[32]);
    }
}
