package tech.mirovel.otp;

import com.sec.xincipher.simkey.kms.exception.KMSException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import tech.mirovel.crypto.SDFSecretKey;
import tech.mirovel.dove.num.ByteUtil;

/**
 * One-time passwords after GM/T 0021-2012 with SM4, the seed key derived on the card.
 * <ul>
 * <li>seed Ks = last block of SM4-CBC(card key, IV 0, factor zero-padded to 16-byte blocks),
 * i.e. SM4(K, factor) for a 16-byte factor;</li>
 * <li>ID = T || C || Q (T the time factor, usually 8 bytes, C the event counter, usually 4 bytes,
 * Q the challenge otpData in UTF-8, left out when empty);</li>
 * <li>S = SM4-CBC-MAC(Ks, ID zero-padded to 16-byte blocks): SM4(Ks, ID) for ID of 16 bytes or less;</li>
 * <li>OD = (S1 + S2 + S3 + S4) mod 2^32 over S's 32-bit big-endian words;
 * P = OD mod 10^digits, with leading zeros.</li>
 * </ul>
 * checkOTPCode is time based: T = nowTime / interval (8 bytes), C = 0 (4 bytes).
 */
public final class OTPUtilSm4SDF {
    private static final int SGD_SM4_CBC = 1026;
    private static final int BLOCK = 16;

    public static SecretKey getKsForOTP(SDFSecretKey key, byte[] factor) throws KMSException {
        byte[] enc = key.encrypt(SGD_SM4_CBC, new byte[BLOCK], zeroPad(factor));
        return new SecretKeySpec(ByteUtil.subBytes(enc, enc.length - BLOCK, BLOCK), "SM4");
    }

    public static String getOTP(SDFSecretKey key, byte[] factor, byte[] time, byte[] counter, String otpData, int otpDigits) throws KMSException {
        return otp(getKsForOTP(key, factor).getEncoded(), time, counter, otpData, otpDigits);
    }

    /**
     * True when otpCode is the password of a time step within windowSize steps of nowTime.
     *
     * @param nowTime         seconds since 1970-01-01 UTC
     * @param otpTimeInterval seconds per time step
     */
    public static boolean checkOTPCode(SDFSecretKey key, byte[] factor, String otpCode, long nowTime, int otpTimeInterval,
                                       int windowSize, String otpData, int otpDigits) throws KMSException {
        byte[] ks = getKsForOTP(key, factor).getEncoded();
        long step = nowTime / otpTimeInterval;
        for (long t = step - windowSize; t <= step + windowSize; t++) {
            byte[] time = ByteBuffer.allocate(8).putLong(t).array();
            if (otp(ks, time, new byte[4], otpData, otpDigits).equals(otpCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The password for seed ks and ID = time || counter || otpData.
     */
    private static String otp(byte[] ks, byte[] time, byte[] counter, String otpData, int otpDigits) {
        byte[] q = otpData == null ? new byte[0] : otpData.getBytes(StandardCharsets.UTF_8);
        byte[] id = zeroPad(ByteUtil.contact2(time, counter, q));
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(ks));
        byte[] s = new byte[BLOCK];
        for (int off = 0; off < id.length; off += BLOCK) {
            for (int i = 0; i < BLOCK; i++) {
                s[i] ^= id[off + i];
            }
            sm4.processBlock(s, 0, s, 0);
        }
        long od = 0;
        ByteBuffer words = ByteBuffer.wrap(s);
        while (words.hasRemaining()) {
            od += words.getInt() & 0xFFFFFFFFL;
        }
        od &= 0xFFFFFFFFL;
        long p = od % (long) Math.pow(10, otpDigits);
        StringBuilder code = new StringBuilder(Long.toString(p));
        while (code.length() < otpDigits) {
            code.insert(0, '0');
        }
        return code.toString();
    }

    private static byte[] zeroPad(byte[] data) {
        int len = Math.max(BLOCK, (data.length + BLOCK - 1) / BLOCK * BLOCK);
        return Arrays.copyOf(data, len);
    }
}
