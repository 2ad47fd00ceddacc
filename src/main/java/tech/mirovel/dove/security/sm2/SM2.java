/*
 * Carries out SM2 signing and the verification arithmetic directly on Bouncy Castle EC primitives,
 * with the curve parameters stored as hex strings. Each instance parses those strings and builds
 * its own curve, base point, domain parameters and key pair generator. sm2GetZ returns the SM3
 * hash of the user id, the curve parameters and the public key. sm2Sign and sm2Verify both take a
 * digest md that the caller has already computed, and they write their output into an SM2Result
 * supplied by the caller. sm2Verify only computes R; comparing R with r is left to the caller.
 */
package tech.mirovel.dove.security.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

import tech.mirovel.dove.security.sm3.SM3Digest;
import tech.mirovel.dove.util.SecureRandomSingleton;

/**
 * 国密 SM2
 * 类似于 ECDSA 椭圆曲线数字签名算法
 */
public class SM2 {
    private static final String TAG = "SM2";

    /**
     * Returns a new object on each call, so each call rebuilds all the curve objects and the key
     * generator.
     */
    public static SM2 Instance() {
        return new SM2();
    }

    /**
     * The fields below parse these strings in base 16 each time an SM2 is built, in the order p,
     * a, b, n, gx, gy.
     */
    public static String[] ecc_param = {
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",    // p
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",    // a
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",    // b
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",    // n
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",    // gx
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0",    // gy
    };
    
    /**
     * Field initializers run in declaration order before the constructor body, so the curve, G and
     * domain parameters already exist when the constructor sets up the generator.
     */
    public final BigInteger ecc_p = new BigInteger(ecc_param[0], 16);
    public final BigInteger ecc_a = new BigInteger(ecc_param[1], 16);
    public final BigInteger ecc_b = new BigInteger(ecc_param[2], 16);
    public final BigInteger ecc_n = new BigInteger(ecc_param[3], 16);
    public final BigInteger ecc_gx = new BigInteger(ecc_param[4], 16);
    public final BigInteger ecc_gy = new BigInteger(ecc_param[5], 16);

    /**
     * The two null arguments leave the curve's order and cofactor unset; n is given to
     * ECDomainParameters instead.
     */
    public final ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b, null, null);        // 根椐曲线上各值构造ECCurve

    public final ECPoint ecc_point_g = ecc_curve.createPoint(ecc_gx, ecc_gy);        // 根椐曲线值构造曲线上的基点G

    public final ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);// 根椐曲线参数构造ECDomainParameters

    public final ECKeyPairGenerator ecc_key_pair_generator;                                            // 创建密钥对生成类

    public final ECFieldElement ecc_gx_fieldelement = ecc_curve.fromBigInteger(ecc_gx);

    public final ECFieldElement ecc_gy_fieldelement = ecc_curve.fromBigInteger(ecc_gy);

    public SM2() {
        // Ties key generation to ecc_bc_spec and to a SecureRandom of its own for each instance.
        ECKeyGenerationParameters ecc_ecgenparam = new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom());
        ecc_key_pair_generator = new ECKeyPairGenerator();                        // 创建密钥对生成类
        ecc_key_pair_generator.init(ecc_ecgenparam);                            // 初始化
    }

    public byte[] sm2GetZ(byte[] userId, ECPoint userKey) {
        SM3Digest sm3 = new SM3Digest();
        // The length is in bits and only its low 16 bits are hashed, high byte first; a 16-byte id
        // gives 128, hashed as 0x00 then 0x80.
        int len = userId.length * 8;
        sm3.update((byte) (len >> 8 & 0x00ff));
        sm3.update((byte) (len & 0x00ff));
        sm3.update(userId, 0, userId.length);

        // After the id, the hash takes a, b, gx and gy and then the key's x and y, in that order;
        // any change to the order changes Z.
        byte[] a = Util.byteConvert32Bytes(ecc_a);
        sm3.update(a, 0, a.length);

        byte[] b = Util.byteConvert32Bytes(ecc_b);
        sm3.update(b, 0, b.length);

        byte[] gx = Util.byteConvert32Bytes(ecc_gx);
        sm3.update(gx, 0, gx.length);

        byte[] gy = Util.byteConvert32Bytes(ecc_gy);
        sm3.update(gy, 0, gy.length);

        // normalize() puts the point in affine form, so getXCoord and getYCoord return the affine
        // coordinates that go into the hash.
        byte[] px = Util.byteConvert32Bytes(userKey.normalize().getXCoord().toBigInteger());
        sm3.update(px, 0, px.length);

        byte[] py = Util.byteConvert32Bytes(userKey.normalize().getYCoord().toBigInteger());
        sm3.update(py, 0, py.length);

        byte[] md = new byte[sm3.getDigestSize()];
        sm3.doFinal(md, 0);

        return md;
    }

    /**
     *
     * @param md
     *            摘要值
     * @param userD
     *            私钥d
     * @param userKey
     *            公钥Q
     * @param sm2_result
     *            签名结果r、s
     */
    public void sm2Sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2_result) {
        // The digest is read as the unsigned big-endian integer e.
        BigInteger e = new BigInteger(1, md);

        BigInteger k = null;
        ECPoint kp = null;
        BigInteger r = null;
        BigInteger s = null;
        // The random value comes from the shared SecureRandomSingleton instance, used here through
        // the Random interface.
        Random rng = SecureRandomSingleton.getInstance();
        do {
            // The middle loop draws a new k whenever r is zero or r + k equals n, the two cases
            // SM2 rejects.
            do {
                // 32 random bytes give k in [0, 2^256); any value of 0 or at least n is drawn
                // again, so k ends in [1, n-1].
                do {
                    byte[] bys = new byte[32];
                    rng.nextBytes(bys);

                    k = new BigInteger(1, bys);
                } while (k.signum() == 0 || k.compareTo(ecc_n) >= 0);

                kp = ecc_point_g.multiply(k);

                Logd(TAG, "计算曲线点X1: " + kp.normalize().getXCoord().toBigInteger().toString(16));
                Logd(TAG, "计算曲线点Y1: " + kp.normalize().getYCoord().toBigInteger().toString(16));

                // e + x1
                r = e.add(kp.normalize().getXCoord().toBigInteger());
                // r = (e + x1) mod n, where x1 is the affine x of k * G.
                r = r.mod(ecc_n);

            } while (r.equals(BigInteger.ZERO) || r.add(k).equals(ecc_n));

            // s = ((1 + d)^-1 * (k - r * d)) mod n; modInverse throws ArithmeticException if 1 + d
            // has no inverse mod n.
            BigInteger da_1 = userD.add(BigInteger.ONE);
            da_1 = da_1.modInverse(ecc_n);

            s = r.multiply(userD);
            // BigInteger.mod never returns a negative value, so a negative difference wraps: with
            // n = 7, d = 2, k = 5 and r = 3, k - r*d = -1 becomes 6, (1 + d)^-1 = 5, and s = 30
            // mod 7 = 2.
            s = k.subtract(s).mod(ecc_n);
            s = da_1.multiply(s).mod(ecc_n);

        } while (s.equals(BigInteger.ZERO));

        // The result is written only after a non-zero s is found, so sm2_result is untouched if
        // signing throws.
        sm2_result.r = r;
        sm2_result.s = s;
    }

    /**
     *
     * @param md
     *            摘要值
     * @param userKey
     *            公钥Q
     * @param sm2_result
     *            验证结果R
     */
    public void sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2_result) {
        // R is cleared first, so the caller sees null when verification stops early because t is
        // zero.
        sm2_result.R = null;

        BigInteger e = new BigInteger(1, md);

        // t = (r + s) mod n; if t is zero no point is computed.
        BigInteger t = r.add(s);
        t = t.mod(ecc_n);
        if (t.equals(BigInteger.ZERO)) {
            return;
        }

        // Starts from s * G; adding t * Q gives the point whose affine x yields R.
        ECPoint x1y1 = ecc_point_g.multiply(s);

        Logd(TAG, "计算曲线点X0: " + x1y1.normalize().getXCoord().toBigInteger().toString(16));
        Logd(TAG, "计算曲线点Y0: " + x1y1.normalize().getYCoord().toBigInteger().toString(16));

        // s'G + tQ
        userKey = x1y1.add(userKey.multiply(t));

        Logd(TAG, "计算曲线点X1: " + userKey.normalize().getXCoord().toBigInteger().toString(16));
        Logd(TAG, "计算曲线点Y1: " + userKey.normalize().getYCoord().toBigInteger().toString(16));

        // R = (e + x1) mod n; a valid signature gives R equal to r.
        BigInteger R = e.add(userKey.normalize().getXCoord().toBigInteger());
        R = R.mod(ecc_n);

        sm2_result.R = R;

        Logd(TAG, "R: " + R.toString(16));
    }

    /**
     * The body is empty, so each Logd call prints nothing, yet its string arguments, including
     * normalize() and the hex formatting, are still evaluated.
     */
    private static void Logd(String tag, String msg) {
    }
}
