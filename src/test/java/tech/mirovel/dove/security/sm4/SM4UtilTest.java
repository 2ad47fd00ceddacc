/*
 * Checks SM4Util against BouncyCastle's SM4 JCA cipher with PKCS#7 padding and against the
 * standard's one-block example. It covers ECB and CBC over bytes, hex strings and Base64, the null
 * results for a wrong key or unpadded partial blocks, how CBC treats the caller's IV array,
 * SM3-then-SM4 output and key generation.
 */
package tech.mirovel.dove.security.sm4;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SM4UtilTest {
    /**
     * The IV SM4Util's String and SM3-with-SM4 methods apply, as their outputs must equal BC's
     * when given this IV.
     */
    private static final byte[] FIXED_IV = Hex.decode("92F326B9F1DDB7F55BB29460E4AD27DA");

    /** BouncyCastle's SM4 with PKCS#7 padding: the independent reference. */
    private static byte[] bc(String mode, String key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("SM4/" + mode + "/PKCS7Padding", new BouncyCastleProvider());
        SecretKeySpec k = new SecretKeySpec(Hex.decode(key), "SM4");
        // ECB takes no IV, so the cipher is set up with the key alone.
        if (iv == null) c.init(Cipher.ENCRYPT_MODE, k); else c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    @Test
    void gbt32907Vector() throws Exception {
        byte[] k = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
        byte[] expected = Hex.decode("681EDF34D206965E86B3E94F536E4246");
        // false turns padding off: one 16-byte block in, one out; the key also serves as the
        // plaintext.
        assertArrayEquals(expected, SM4Util.encryptData_ECB(k, Hex.toHexString(k), false));
        assertArrayEquals(k, SM4Util.decryptData_ECB(expected, Hex.toHexString(k), false));
    }

    @Test
    void ecbEqualsBouncyCastleAndDecryptsBack() throws Exception {
        String key = SM4Util.genKey();
        // A fixed seed keeps the data the same on every run.
        Random rnd = new Random(1);
        // Empty, one short of a block, a whole block and just over two blocks; with PKCS#7 these
        // give 16, 16, 32 and 48 bytes.
        for (int len : new int[]{0, 15, 16, 33}) {
            byte[] data = new byte[len];
            rnd.nextBytes(data);
            byte[] enc = SM4Util.encryptData_ECB(data, key);
            assertArrayEquals(bc("ECB", key, null, data), enc);
            assertArrayEquals(data, SM4Util.decryptData_ECB(enc, key));
        }
        String hex = SM4Util.encryptECBHexStrHexStr("00112233445566778899", key);
        // The hex output is upper case, and the input hex is decoded to bytes, not taken as text.
        assertEquals(Hex.toHexString(bc("ECB", key, null, Hex.decode("00112233445566778899"))).toUpperCase(), hex);
        assertEquals("00112233445566778899", SM4Util.decryptECBHexStr(hex, key));
        // a wrong key leaves bad padding; unpadded input not of whole blocks is refused
        String k1 = "11111111111111111111111111111111", k2 = "22222222222222222222222222222222";
        assertNull(SM4Util.decryptData_ECB(SM4Util.encryptData_ECB("abc".getBytes(), k1), k2));
        assertNull(SM4Util.encryptData_ECB(new byte[5], key, false));
    }

    @Test
    void cbcEqualsBouncyCastleCarriesIvAndDecryptsBack() throws Exception {
        String key = SM4Util.genKey();
        byte[] data = new byte[40];
        new Random(2).nextBytes(data);
        byte[] iv = FIXED_IV.clone();
        // 40 bytes pad to 48; with its last flag set, the call works on a copy of iv.
        byte[] enc = SM4Util.encryptData_CBC(data, key, true, iv, true);
        assertArrayEquals(bc("CBC", key, FIXED_IV, data), enc);
        assertArrayEquals(FIXED_IV, iv, "innerCopyIV leaves the caller's iv alone");
        // Without that flag the last ciphertext block, bytes 32 to 47, is written back into iv for
        // chaining.
        SM4Util.encryptData_CBC(data, key, true, iv);
        assertArrayEquals(Arrays.copyOfRange(enc, enc.length - 16, enc.length), iv, "chaining value carried back");
        // A clone keeps FIXED_IV unchanged whatever the call does with its argument.
        assertArrayEquals(data, SM4Util.decryptData_CBC(enc, key, true, FIXED_IV.clone()));

        // Long enough that line-broken Base64 would differ; the expected value has no breaks, so
        // none may appear.
        String text = "SM4 CBC 国密 text long enough for the Base64 to be broken into lines ... 0123456789";
        String b64 = SM4Util.encryptData_CBC(text, key);
        assertEquals(Base64.getEncoder().encodeToString(bc("CBC", key, FIXED_IV, text.getBytes(StandardCharsets.UTF_8))), b64);
        assertEquals(text, SM4Util.decryptData_CBC(b64, key));
    }

    @Test
    void sm3WithSm4AndGenKey() throws Exception {
        String key = SM4Util.genKey();
        // 32 upper-case hex digits: a 16-byte key.
        assertTrue(key.matches("[0-9A-F]{32}"));
        assertNotEquals(key, SM4Util.genKey());
        byte[] src = "appId=1&timestamp=2".getBytes(StandardCharsets.UTF_8);
        SM3Digest d = new SM3Digest();
        d.update(src, 0, src.length);
        byte[] hash = new byte[32];
        d.doFinal(hash, 0);
        // The 32-byte SM3 hash pads to 48 bytes under CBC, giving 64 Base64 characters.
        assertEquals(Base64.getEncoder().encodeToString(bc("CBC", key, FIXED_IV, hash)),
                SM4Util.getSm3WithSM4Base64("appId=1&timestamp=2", key));
    }
}
