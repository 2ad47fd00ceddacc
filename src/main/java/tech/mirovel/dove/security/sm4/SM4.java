/*
 * SM4 written out by hand. setKey expands a 16-byte key into 32 round keys kept in the caller's
 * SM4Context, and oneRound runs one 16-byte block through 32 rounds. The ECB and CBC methods walk
 * the input block by block. A context must first go through sm4_setkey_enc or sm4_setkey_dec,
 * which fix ctx.mode; prepare and finish then add or strip padding by that mode and ctx.isPadding.
 * The class holds no state of its own.
 */
package tech.mirovel.dove.security.sm4;

import tech.mirovel.dove.padding.PKCS5Padding;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * 国密 SM4 分组密码 (GB/T 32907), ECB 与 CBC 模式.
 * 密钥与分组均为 16 字节; {@link SM4Context#isPadding} 为 true 时加密做 PKCS#7 填充, 解密去掉填充.
 */
public class SM4 {
    public static final int SM4_ENCRYPT = 1;

    public static final int SM4_DECRYPT = 0;

    private static final int BLOCK = 16;

    private static final byte[] SBOX = HexStringConvert.parseHexStr2Byte(
            "d690e9fecce13db716b614c228fb2c052b679a762abe04c3aa44132649860699"
            + "9c4250f491ef987a33540b43edcfac62e4b31ca9c908e89580df94fa758f3fa6"
            + "4707a7fcf37317ba83593c19e6854fa8686b81b27164da8bf8eb0f4b70569d35"
            + "1e240e5e6358d1a225227c3b01217887d40046579fd327524c3602e7a0c4c89e"
            + "eabf8ad240c738b5a3f7f2cef96115a1e0ae5da49b341a55ad933230f58cb1e3"
            + "1df6e22e8266ca60c02923ab0d534e6fd5db3745defd8e2f03ff6a726d6c5b51"
            + "8d1baf92bbddbc7f11d95c411f105ad80ac13188a5cd7bbd2d74d012b8e5b4b0"
            + "8969974a0c96777e65b9f109c56ec68418f07dec3adc4d2079ee5f3ed7cb3948");

    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

    /**
     * 设置加密轮密钥
     */
    public void sm4_setkey_enc(SM4Context ctx, byte[] key) throws Exception {
        // The mode set here steers prepare, finish and the CBC branch.
        ctx.mode = SM4_ENCRYPT;
        setKey(ctx.sk, key);
    }

    /**
     * 设置解密轮密钥 (加密轮密钥的逆序)
     */
    public void sm4_setkey_dec(SM4Context ctx, byte[] key) throws Exception {
        ctx.mode = SM4_DECRYPT;
        setKey(ctx.sk, key);
        // Decryption runs the same rounds with the round keys reversed; swapping i with 31 - i for
        // i below 16 reverses all 32 in place.
        for (int i = 0; i < 16; i++) {
            long t = ctx.sk[i];
            ctx.sk[i] = ctx.sk[31 - i];
            ctx.sk[31 - i] = t;
        }
    }

    /**
     * ECB 模式加密或解密 (由 ctx.mode 决定是否填充/去填充)
     */
    public byte[] sm4_crypt_ecb(SM4Context ctx, byte[] input) throws Exception {
        // The input array is left unchanged: out is separate, and prepare returns either a padded
        // copy or the input itself.
        byte[] in = prepare(ctx, input);
        byte[] out = new byte[in.length];
        for (int off = 0; off < in.length; off += BLOCK) {
            oneRound(ctx.sk, in, off, out, off);
        }
        return finish(ctx, out);
    }

    /**
     * CBC 模式加密或解密; 结束时 iv 中是最后一个密文分组 (可接着加解密后续数据)
     */
    public byte[] sm4_crypt_cbc(SM4Context ctx, byte[] iv, byte[] input) throws Exception {
        byte[] in = prepare(ctx, input);
        byte[] out = new byte[in.length];
        byte[] tmp = new byte[BLOCK];
        for (int off = 0; off < in.length; off += BLOCK) {
            if (ctx.mode == SM4_ENCRYPT) {
                for (int i = 0; i < BLOCK; i++) {
                    // The plaintext block is XORed with the previous ciphertext block, which is
                    // the caller's iv for the first block.
                    tmp[i] = (byte) (in[off + i] ^ iv[i]);
                }
                oneRound(ctx.sk, tmp, 0, out, off);
                // The caller's iv array is overwritten block by block.
                System.arraycopy(out, off, iv, 0, BLOCK);
            } else {
                oneRound(ctx.sk, in, off, out, off);
                for (int i = 0; i < BLOCK; i++) {
                    out[off + i] ^= iv[i];
                }
                // iv is replaced only after being XORed in, and with the ciphertext block just
                // read.
                System.arraycopy(in, off, iv, 0, BLOCK);
            }
        }
        return finish(ctx, out);
    }

    private static byte[] prepare(SM4Context ctx, byte[] input) {
        // Padding always adds 1 to 16 bytes, so padded encryption takes any length, even zero;
        // every other case needs whole blocks.
        if (ctx.isPadding && ctx.mode == SM4_ENCRYPT) {
            return PKCS5Padding.padding(input);
        }
        if (input.length % BLOCK != 0) {
            throw new IllegalArgumentException("input length must be a multiple of 16");
        }
        return input;
    }

    private static byte[] finish(SM4Context ctx, byte[] out) {
        if (!ctx.isPadding || ctx.mode != SM4_DECRYPT) {
            return out;
        }
        return PKCS5Padding.unpadding(out);
    }

    private static void setKey(long[] sk, byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            // Only the first 16 key bytes are read.
            k[i] = getInt(key, 4 * i) ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            int ck = 0;
            for (int j = 0; j < 4; j++) {
                // Byte j of CK_i is (4i + j) * 7 mod 256; for example, i = 0 gives 0x00070E15 and
                // i = 1 gives 0x1C232A31.
                ck = (ck << 8) | (((4 * i + j) * 7) & 0xff);
            }
            int b = tau(k[1] ^ k[2] ^ k[3] ^ ck);
            // The key schedule rotates by 13 and 23, unlike the 2, 10, 18 and 24 used on data.
            int rk = k[0] ^ b ^ Integer.rotateLeft(b, 13) ^ Integer.rotateLeft(b, 23);
            // Stored unsigned in a long; oneRound casts it back to int with the same 32 bits.
            sk[i] = rk & 0xffffffffL;
            k[0] = k[1];
            k[1] = k[2];
            k[2] = k[3];
            k[3] = rk;
        }
    }

    /** 一个分组的 32 轮变换 */
    private static void oneRound(long[] sk, byte[] in, int inOff, byte[] out, int outOff) {
        int x0 = getInt(in, inOff), x1 = getInt(in, inOff + 4), x2 = getInt(in, inOff + 8), x3 = getInt(in, inOff + 12);
        for (int i = 0; i < 32; i++) {
            int b = tau(x1 ^ x2 ^ x3 ^ (int) sk[i]);
            int x4 = x0 ^ b ^ Integer.rotateLeft(b, 2) ^ Integer.rotateLeft(b, 10)
                    ^ Integer.rotateLeft(b, 18) ^ Integer.rotateLeft(b, 24);
            x0 = x1;
            x1 = x2;
            x2 = x3;
            x3 = x4;
        }
        // The output is the four last words in reverse order, x3 first.
        putInt(x3, out, outOff);
        putInt(x2, out, outOff + 4);
        putInt(x1, out, outOff + 8);
        putInt(x0, out, outOff + 12);
    }

    /** 非线性变换: 每个字节过 S 盒 */
    private static int tau(int a) {
        // & 0xff turns each signed S-box byte into 0..255 before shifting, so a negative byte
        // cannot fill the higher bits with ones.
        return (SBOX[(a >>> 24) & 0xff] & 0xff) << 24 | (SBOX[(a >>> 16) & 0xff] & 0xff) << 16
                | (SBOX[(a >>> 8) & 0xff] & 0xff) << 8 | (SBOX[a & 0xff] & 0xff);
    }

    private static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void putInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
