/*
 * Computes message digests of byte arrays, UTF-8 strings and files, sending the name "sm3" in any
 * case to SM3Digest and every other name to MessageDigest.getInstance. Hex output is built by
 * parseByte2HexStr as uppercase digit pairs. Algorithm failures are logged and come back as null,
 * an empty string or an empty array, while read errors on streams and files are rethrown.
 */
package tech.mirovel.dove.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import tech.mirovel.dove.log.CLog;
import tech.mirovel.dove.security.sm3.SM3Digest;

public final class HashUtil {
    private static final String TAG = "HashUtil";

    private static final String ENCODING = "UTF-8";

    public static final String MD5 = "MD5";

    public static final String SHA1 = "SHA1";

    public static final String SHA256 = "SHA-256";

    public static final String SHA512 = "SHA-512";

    public static final String SM3 = "SM3";

    /**
     * Returns null when the algorithm name is unknown, after logging the exception.
     */
    public static byte[] getDigestBytes(byte[] content, String hashType) {
        try {
            // 不支持的摘要算法
            if ("sm3".equalsIgnoreCase(hashType)) {
                // 计算国产sm3摘要算法
                return SM3Digest.hash(content);
            } else {
                final MessageDigest md = MessageDigest.getInstance(hashType);
                return md.digest(content);
            }
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    // 计算摘要    sm3摘要不能使用jdk
    public static String getDigest(byte[] content, String hashType) {
        try {
            // A null result from getDigestBytes makes parseByte2HexStr throw, which is caught
            // here, so an unsupported name yields "".
            return parseByte2HexStr(getDigestBytes(content, hashType));
        } catch (Exception e) {
            CLog.d(TAG, hashType + " failure!!!");
            return "";
        }
    }

    public static String getDigest(String content, String hashType) {
        try {
            return getDigest(content.getBytes(ENCODING), hashType);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getSHA1Digest(String content) {
        return getDigest(content, SHA1);
    }

    private static String parseByte2HexStr(byte buf[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            String hex = Integer.toHexString(buf[i] & 0xFF);
            // Pads single-digit values: byte 0x0A gives "a", then "0a", appended as "0A".
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.getDefault()));
        }
        return sb.toString();
    }

    /**
     * The method to calculate hash digest.
     *
     * @return digest
     */
    private static byte[] getDigestBytes(InputStream is, String hashType) throws IOException {
        try {
            // 不支持的摘要算法
            if ("sm3".equalsIgnoreCase(hashType)) {
                // SM3 produces 32 bytes, which doFinal writes from offset 0.
                byte[] messageDigest = new byte[32];
                SM3Digest sm3Digest = new SM3Digest();
                byte[] data = new byte[1024];
                int len;
                // Stops at end of stream (-1) and also on a zero-length read.
                while ((len = is.read(data)) > 0) {
                    sm3Digest.update(data, 0, len);
                }
                sm3Digest.doFinal(messageDigest, 0);
                return messageDigest;
            } else {
                MessageDigest md = MessageDigest.getInstance(hashType);
                byte[] data = new byte[1024];
                int len;
                while ((len = is.read(data)) > 0) {
                    md.update(data, 0, len);
                }
                return md.digest();
            }
        } catch (IOException e) {
            // Read errors reach the caller, while other failures such as an unknown algorithm give
            // an empty array, unlike the byte-array overload, which gives null.
            throw e;
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
            return new byte[0];
        }
    }

    /**
     * 大文件摘要
     */
    public static byte[] getDigestBytes(File file, String hashType) throws IOException {
        // try-with-resources closes the file stream even when hashing throws.
        try (InputStream is = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return getDigestBytes(is, hashType);
        }
    }
}
