/*
 * Wraps the SM4 block routines for hex strings, Base64 strings and byte arrays in ECB and CBC
 * mode. Each cipher call builds a fresh SM4Context, sets padding and direction, parses the hex
 * key, runs sm4_setkey_enc or sm4_setkey_dec on that context, then passes the same context to
 * sm4_crypt_ecb or sm4_crypt_cbc. The string CBC methods and getSm3WithSM4Base64 use the fixed
 * CBC_IV, while the byte-array CBC methods take the caller's iv. Failures are printed and returned
 * as null, except getSm3WithSM4Base64, which throws; genKey supplies a random hex key.
 */
package tech.mirovel.dove.security.sm4;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.mirovel.dove.encoding.BASE64Decoder;
import tech.mirovel.dove.encoding.BASE64Encoder;
import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HashUtil;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.SecureRandomSingleton;

/**
 * Description: SM4加解密工具
 */
public class SM4Util {

    /**
     * Charset for turning CBC string plaintext into bytes and decrypted bytes back into text; both
     * sides must agree.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * sm4加密
     *
     * @param hexString 16进制字符串
     * @param key 16进制字符串
     * @return 密文的16进制字符串
     */
    public static String encryptECBHexStrHexStr(String hexString, String key) {
        byte[] inData = HexStringConvert.parseHexStr2Byte(hexString);
        byte[] retData = encryptData_ECB(inData, key);
        // A null from encryptData_ECB means an exception was caught there, and it is reported to
        // the caller as an empty string.
        if (retData == null) return "";
        return HexStringConvert.parseByte2HexStr(retData);
    }

    /**
     * sm4加密
     *
     * @param data              明文
     * @param key               16进制字符串
     * @return 密文
     */
    public static byte[] encryptData_ECB(byte[] data, String key) {
        try {
            SM4Context ctx = new SM4Context();
            // Padding is fixed on here, matching decryptData_ECB(inData, key), which decrypts with
            // padding true.
            ctx.isPadding = true;
            ctx.mode = SM4.SM4_ENCRYPT;
            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            SM4 sm4 = new SM4();
            // The context filled by key setup is the one handed to sm4_crypt_ecb, so the two calls
            // must share ctx.
            sm4.sm4_setkey_enc(ctx, keyBytes);
            return sm4.sm4_crypt_ecb(ctx, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * sm4加密
     *
     * @param data              明文
     * @param key               16进制字符串
     * @param isPadding         是否填充
     * @return 密文
     */
    public static byte[] encryptData_ECB(byte[] data, String key, boolean isPadding) {
        try {
            SM4Context ctx = new SM4Context();
            // The caller picks padding, so decryption must be given the same flag used for
            // encryption.
            ctx.isPadding = isPadding;
            ctx.mode = SM4.SM4_ENCRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, keyBytes);
            return sm4.sm4_crypt_ecb(ctx, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * sm4解密
     *
     * @param hexString 加密机返回的密文hex编码字符串, 16进制字符串
     * @param key       hex编码的对称密钥, 16进制字符串
     * @return 明文的hex编码字符串
     */
    public static String decryptECBHexStr(String hexString, String key) {
        byte[] inData = HexStringConvert.parseHexStr2Byte(hexString);
        byte[] retData = decryptData_ECB(inData, key);
        // A failed decryption is reported as an empty string rather than null.
        if (retData == null) return "";
        return HexStringConvert.parseByte2HexStr(retData);
    }

    /**
     * sm4解密
     *
     * @param inData 密文
     * @param key    16进制字符串
     * @return 明文
     */
    public static byte[] decryptData_ECB(byte[] inData, String key) {
        // Delegates with padding on, the counterpart of the two-argument encryptData_ECB.
        return decryptData_ECB(inData, key, true);
    }

    /**
     * sm4解密
     *
     * @param inData   密文
     * @param key      16进制字符串
     * @param isPadding 是否填充
     * @return 明文
     */
    public static byte[] decryptData_ECB(byte[] inData, String key, boolean isPadding) {
        try {
            SM4Context ctx = new SM4Context();
            ctx.isPadding = isPadding;
            ctx.mode = SM4.SM4_DECRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            SM4 sm4 = new SM4();
            // Decryption prepares the key with sm4_setkey_dec, not the encryption schedule used
            // above.
            sm4.sm4_setkey_dec(ctx, keyBytes);
            return sm4.sm4_crypt_ecb(ctx, inData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * CBC模式使用的固定IV, hex字符串
     */
    private static final String CBC_IV = "92F326B9F1DDB7F55BB29460E4AD27DA";

    /**
     * sm4-cbc加密
     *
     * @param inData inData明文字符串
     * @param key    key密钥，hex字符串
     * @return base64字符串
     */
    public static String encryptData_CBC(String inData, String key) {
        try {
            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            ctx.mode = SM4.SM4_ENCRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            // The IV is the constant CBC_IV, so text from this method decrypts only with the same
            // IV, as decryptData_CBC(String, String) uses.
            byte[] ivBytes = HexStringConvert.parseHexStr2Byte(CBC_IV);

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, keyBytes);
            // The plaintext string is encoded as UTF-8 before encryption.
            byte[] encrypted = sm4.sm4_crypt_cbc(ctx, ivBytes, inData.getBytes(ENCODING));
            String cipherText = new BASE64Encoder().encode(encrypted);
            // Runs only on a non-blank result; the regex removes every whitespace character the
            // encoder may insert, e.g. "QUJD\nREVG" becomes "QUJDREVG".
            if (cipherText != null && cipherText.trim().length() > 0) {
                Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                Matcher m = p.matcher(cipherText);
                cipherText = m.replaceAll("");
            }
            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses encryptData_CBC(String, String): Base64-decodes, decrypts with CBC_IV and padding
     * on, and decodes the bytes as UTF-8, returning null on any exception.
     */
    public static String decryptData_CBC(String cipherText, String key) {
        try {

            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            ctx.mode = SM4.SM4_DECRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            byte[] ivBytes = HexStringConvert.parseHexStr2Byte(CBC_IV);

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_dec(ctx, keyBytes);
            byte[] decrypted = sm4.sm4_crypt_cbc(ctx, ivBytes, new BASE64Decoder().decodeBuffer(cipherText));
            return new String(decrypted, ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Delegates with innerCopyIV false, so the caller's iv array itself goes to sm4_crypt_cbc.
     */
    public static byte[] encryptData_CBC(byte[] inData, String key, boolean isPadding, byte[] iv) {
        return encryptData_CBC(inData, key, isPadding, iv, false);
    }

    /**
     * sm4-cbc加密
     *
     * @param inData inData明文
     * @param key    key密钥，hex字符串
     * @param iv     初始向量
     * @param innerCopyIV 是否在内部copy一份IV数据
     */
    public static byte[] encryptData_CBC(byte[] inData, String key, boolean isPadding, byte[] iv, boolean innerCopyIV) {
        try {
            SM4Context ctx = new SM4Context();
            ctx.isPadding = isPadding;
            ctx.mode = SM4.SM4_ENCRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            byte[] ivBytes = iv;
            // With innerCopyIV true the cipher gets a private copy, leaving the caller's array out
            // of the call; a null iv throws here and the method returns null.
            if (innerCopyIV) {
                ivBytes = Arrays.copyOf(iv, iv.length);
            }
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, keyBytes);
            return sm4.sm4_crypt_cbc(ctx, ivBytes, inData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates with innerCopyIV false, handing the caller's iv array straight to the cipher.
     */
    public static byte[] decryptData_CBC(byte[] inData, String key, boolean isPadding, byte[] iv) {
        return decryptData_CBC(inData, key, isPadding, iv, false);
    }

    /**
     * Mirror of the byte-array CBC encryption; key, iv and padding flag must equal those used to
     * encrypt.
     */
    public static byte[] decryptData_CBC(byte[] inData, String key, boolean isPadding, byte[] iv, boolean innerCopyIV) {
        try {
            SM4Context ctx = new SM4Context();
            ctx.isPadding = isPadding;
            ctx.mode = SM4.SM4_DECRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            byte[] ivBytes = iv;
            if (innerCopyIV) {
                ivBytes = Arrays.copyOf(iv, iv.length);
            }
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_dec(ctx, keyBytes);
            return sm4.sm4_crypt_cbc(ctx, ivBytes, inData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 基于SM3withSM4算法生成签名
     *
     * @param src 待签名原文
     * @param key 密钥
     * @return 国密签名数据
     */
    public static String getSm3WithSM4Base64(String src, String key) {
        try {
            byte[] data = src.getBytes("UTF-8");

            // The text is hashed with SM3, which yields a 32-byte digest, and only that digest is
            // encrypted.
            byte[] hashDigest = HashUtil.getDigestBytes(data, "sm3");

            SM4Context ctx = new SM4Context();
            ctx.isPadding = true;
            ctx.mode = SM4.SM4_ENCRYPT;

            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            byte[] ivBytes = HexStringConvert.parseHexStr2Byte(CBC_IV);

            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, keyBytes);

            // The digest is CBC-encrypted with padding on and the fixed CBC_IV, so the same text
            // and key always yield the same result.
            byte[] encrypted = sm4.sm4_crypt_cbc(ctx, ivBytes, hashDigest);
            // Uses Base64NoCR instead of BASE64Encoder, with no whitespace-stripping step
            // afterwards.
            return Base64NoCR.encodeToStr(encrypted);
        } catch (Exception e) {
            // Unlike the other methods, failure here throws, wrapping the cause in
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * 随机数生成SM4密钥, hex string
     */
    public static String genKey() {
        SecureRandom secureRandom = SecureRandomSingleton.getInstance();
        // Sixteen random bytes form a 128-bit SM4 key, returned as 32 hex characters that the key
        // parameters above accept.
        byte[] keyBytes = new byte[16];
        secureRandom.nextBytes(keyBytes);
        return HexStringConvert.parseByte2HexStr(keyBytes);
    }

}
