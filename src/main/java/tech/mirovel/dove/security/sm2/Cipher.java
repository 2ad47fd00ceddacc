package tech.mirovel.dove.security.sm2;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

import tech.mirovel.dove.security.sm3.SM3Digest;

/**
 * SM2 公钥加密 (GM/T 0003.4): C1 = kG, (x2, y2) = kP, C2 = M xor KDF(x2||y2), C3 = SM3(x2||M||y2).
 * 顺序: Init_enc (或 Init_dec) → Encrypt (或 Decrypt, 可多次) → Dofinal.
 */
public class Cipher {
    private ECPoint p2;

    private SM3Digest sm3keybase;

    private SM3Digest sm3c3;

    private final byte[] key = new byte[32];

    private int keyOff;

    private int ct;

    /**
     * 加密初始化: 取随机数 k, 返回 C1 = kG
     *
     * @param sm2     曲线参数与密钥对生成器
     * @param userKey 接收方公钥 P
     */
    public ECPoint Init_enc(SM2 sm2, ECPoint userKey) {
        AsymmetricCipherKeyPair kp = sm2.ecc_key_pair_generator.generateKeyPair();
        BigInteger k = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
        ECPoint c1 = ((ECPublicKeyParameters) kp.getPublic()).getQ();
        p2 = userKey.multiply(k).normalize();
        reset();
        return c1;
    }

    /**
     * 加密 (原地): 明文计入 C3 后与密钥流异或
     */
    public void Encrypt(byte[] data) {
        sm3c3.update(data, 0, data.length);
        xorKey(data);
    }

    /**
     * 解密初始化: (x2, y2) = dC1
     */
    public void Init_dec(BigInteger userD, ECPoint c1) {
        p2 = c1.multiply(userD).normalize();
        reset();
    }

    /**
     * 解密 (原地): 与密钥流异或后明文计入 C3
     */
    public void Decrypt(byte[] data) {
        xorKey(data);
        sm3c3.update(data, 0, data.length);
    }

    /**
     * 输出 C3 = SM3(x2||M||y2), 32 字节
     */
    public void Dofinal(byte[] c3) {
        byte[] y = Util.byteConvert32Bytes(p2.getYCoord().toBigInteger());
        sm3c3.update(y, 0, y.length);
        sm3c3.doFinal(c3, 0);
        reset();
    }

    private void reset() {
        byte[] x = Util.byteConvert32Bytes(p2.getXCoord().toBigInteger());
        byte[] y = Util.byteConvert32Bytes(p2.getYCoord().toBigInteger());
        sm3keybase = new SM3Digest();
        sm3keybase.update(x, 0, x.length);
        sm3keybase.update(y, 0, y.length);
        sm3c3 = new SM3Digest();
        sm3c3.update(x, 0, x.length);
        ct = 1;
        nextKey();
    }

    /** KDF: 下一块 SM3(x2||y2||ct), ct 为 32 位大端计数器, 从 1 开始 */
    private void nextKey() {
        SM3Digest sm3 = new SM3Digest();
        sm3.reset(sm3keybase);
        sm3.update((byte) (ct >>> 24));
        sm3.update((byte) (ct >>> 16));
        sm3.update((byte) (ct >>> 8));
        sm3.update((byte) ct);
        sm3.doFinal(key, 0);
        keyOff = 0;
        ct++;
    }

    private void xorKey(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (keyOff == key.length) {
                nextKey();
            }
            data[i] ^= key[keyOff++];
        }
    }
}
