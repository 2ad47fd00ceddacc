/*
 * Computes the SM3 digest of a Z value followed by message content, the preprocessing used with
 * SM2 signing. A hex public key is brought to 130 characters, decoded to a curve point, and passed
 * with a fixed 16-byte ID to SM2.sm2GetZ; Z then goes into a fresh SM3Digest ahead of the content.
 * The deprecated method feeds the SM3 hash of the data and returns hex, the other feeds the raw
 * data and returns the 32 bytes. Both log errors and rethrow them wrapped in RuntimeException.
 */
package tech.mirovel.dove.security;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.math.ec.ECPoint;

import tech.mirovel.dove.log.CLog;
import tech.mirovel.dove.security.sm2.SM2;
import tech.mirovel.dove.security.sm3.SM3Digest;

public class PrivSignPreProccess {
    private static final String TAG = "PrivSignPreProccess";

    /**
     * 原文的编码
     */
    public static final String ENCODING = "UTF-8";

    /**
     * SM3计算摘要前的预处理（先对原文做SM3摘要，再做Z值预处理）
     *
     * @param data      原文
     * @param sm2PubKey SM2公钥(130个Hex字符：04开头，例如：“04B9C6......426BC3”)
     * @deprecated 已废弃
     */
    @Deprecated
    public static String sm3WithPreProccess(byte[] data, String sm2PubKey) {
        try {
            if (isEmpty(sm2PubKey)) {
                throw new RuntimeException("公钥为空");
            }
            // A bare 128-character key holds X and Y of 32 bytes each; the 04 prefix marks that
            // uncompressed form, giving the 65 bytes decodePoint expects.
            if (sm2PubKey.length() == 128) {
                sm2PubKey = "04" + sm2PubKey;
            }

            if (data == null) {
                throw new RuntimeException("原文为空");
            }

            //1.由公钥生成公钥点
            byte[] publicKeyBytes = HexStringConvert.parseHexStr2Byte(sm2PubKey);
            SM2 sm2 = SM2.Instance();
            ECPoint userKey = sm2.ecc_curve.decodePoint(publicKeyBytes);

            //2.计算hash 原文摘要值
            byte[] hash = SM3Digest.hash(data);

            //3.sm3预处理 (1.获取Z值, 2. Z+原文(二进制数据))
            SM3Digest sm3Digest = new SM3Digest();
            byte[] z = sm2.sm2GetZ("1234567812345678".getBytes(ENCODING), userKey);
            System.out.println("Z:" + HexStringConvert.parseByte2HexStr(z));

            //4. 计算对预处理数据的 sm3杂凑值
            sm3Digest.update(z, 0, z.length);
            // Z must be absorbed before the hash; swapping the two updates changes the digest.
            sm3Digest.update(hash, 0, hash.length);

            byte[] md = new byte[32];
            sm3Digest.doFinal(md, 0);

            String md16 = HexStringConvert.parseByte2HexStr(md);
            log("", "SM3预处理摘要值: " + md16);
            return md16;
        } catch (Exception e) {
            log("", e.getMessage());
            // Exceptions thrown above, such as the empty-key check, are wrapped again, so callers
            // see a RuntimeException whose cause carries the message.
            throw new RuntimeException(e);
        }
    }


    /**
     * SM3计算摘要前的预处理（直接对原文做Z值预处理）
     *
     * @param data      原文
     * @param sm2PubKey SM2公钥(130个Hex字符：04开头，例如：“04B9C6......426BC3”)
     */
    public static byte[] sm3WithPreProccessRight(byte[] data, String sm2PubKey) {
        try {
            if (isEmpty(sm2PubKey)) {
                throw new RuntimeException("公钥为空");
            }
            if (sm2PubKey.length() == 128) {
                sm2PubKey = "04" + sm2PubKey;
            }

            if (data == null) {
                throw new RuntimeException("原文为空");
            }

            //1.由公钥生成公钥点
            byte[] publicKeyBytes = HexStringConvert.parseHexStr2Byte(sm2PubKey);
            SM2 sm2 = SM2.Instance();
            ECPoint userKey = sm2.ecc_curve.decodePoint(publicKeyBytes);

            //2.原文直接参与预处理，不再单独计算摘要
            byte[] hash = data;

            //3.sm3预处理 (1.获取Z值, 2. Z+原文(二进制数据))
            SM3Digest sm3Digest = new SM3Digest();
            byte[] z = sm2.sm2GetZ("1234567812345678".getBytes(ENCODING), userKey);
            System.out.println("Z:" + HexStringConvert.parseByte2HexStr(z));

            //4. 计算对预处理数据的 sm3杂凑值
            sm3Digest.update(z, 0, z.length);
            sm3Digest.update(hash, 0, hash.length);

            byte[] md = new byte[32];
            sm3Digest.doFinal(md, 0);

            String md16 = HexStringConvert.parseByte2HexStr(md);
            log("", "SM3预处理摘要值: " + md16);
            // The hex form only feeds the log; callers get the raw 32-byte digest.
            return md;
        } catch (Exception e) {
            log("", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Whitespace-only keys count as empty, so "  " is rejected like null.
     */
    private static boolean isEmpty(String signHex) {
        if (signHex == null) {
            return true;
        } else if (signHex.trim().length() == 0) {
            return true;
        }
        return false;
    }

    private static void log(String tag, String msg) {
        CLog.d(TAG, "msg: " + msg);
    }

    public static void main(String[] args) {
        String pubKey = "042C4C897B191515749653BCE8D40C9C170ED12A08E8B27AC2B47918A3CA8845BDC76E9713F080A8B5EC8A4E442CFE17C89328C24894B26D31B8833F5DBAFEEEA4";
        String data = "123456";
        // Runs the deprecated variant on a sample key and the UTF-8 bytes of "123456", printing
        // the hex digest.
        String digest = PrivSignPreProccess.sm3WithPreProccess(data.getBytes(StandardCharsets.UTF_8), pubKey);
        System.out.println(digest);


    }
}
