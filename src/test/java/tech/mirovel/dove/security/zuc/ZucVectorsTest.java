/*
 * Checks the ZUC keystream generator, the EEA3 cipher and the EIA3 MAC against published vectors.
 * Keystream words come from init, one procWorkStep1, then procWorkStep2 once per 32-bit word; each
 * cipher and MAC is set up with key, COUNT, BEARER and DIRECTION before use. The last set is read
 * from what ZUCTest.main prints.
 */
package tech.mirovel.dove.security.zuc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.StdOut;

import tech.mirovel.dove.num.Ints;

/** Vectors of the ZUC spec and of "128-EEA3 & 128-EIA3, Document 3: Implementor's Test Data". */
class ZucVectorsTest {

    /**
     * Spaces are stripped so that vectors can be written in 32-bit groups.
     */
    private static byte[] h(String s) {
        return Hex.decode(s.replace(" ", ""));
    }

    @Test
    void keystreamWords() {
        String z = "00000000000000000000000000000000", f = "ffffffffffffffffffffffffffffffff";
        // Each set is key, IV, then the first two keystream words as 16 hex digits.
        String[][] sets = {{z, z, "27bede74018082da"}, {f, f, "0657cfa07096398b"},
                {"3d4c4be96a82fdaeb58f641db17b455b", "84319aa8de6915ca1f6bda6bfbd8c766", "14f1c2723279c419"}};
        for (String[] t : sets) {
            ZUC zuc = new ZUC();
            zuc.procInit(h(t[0]), h(t[1]));
            // Step 1 must run once after init before any word is taken; each step 2 call yields
            // the next word.
            zuc.procWorkStep1();
            assertEquals(t[2], Hex.toHexString(Ints.toByteArrays(zuc.procWorkStep2()))
                    + Hex.toHexString(Ints.toByteArrays(zuc.procWorkStep2())));
        }
    }

    @Test
    void eea3Sets1And2() {
        byte[] ck = h("173d14ba5003731d7a60049470f00a29");
        byte[] plain = h("6cf65340 735552ab 0c9752fa 6f9025fe 0bd675d9 005875b2 00000000");
        ZUCStreamCipher c = new ZUCStreamCipher();
        // Key, COUNT, BEARER and DIRECTION of the first set.
        c.init(ck, 0x66035492, (byte) 0x0f, 0);
        byte[] out = c.op(plain);
        // 193 bits: 24 whole bytes and the top bit of the 25th
        assertEquals("a6c85fc66afb8533aafc2518dfe784940ee1e4b030238cc8", Hex.toHexString(Arrays.copyOf(out, 24)));
        // Only the top bit of the 25th byte falls within the 193 bits; it must be 0.
        assertEquals(0, out[24] & 0x80);
        // A fresh cipher restarts the keystream; XOR with the same stream turns the ciphertext
        // back into the plaintext.
        c = new ZUCStreamCipher();
        c.init(ck, 0x66035492, (byte) 0x0f, 0);
        assertArrayEquals(plain, c.op(out));

        c = new ZUCStreamCipher();
        c.init(h("e5bd3ea0eb55ade866c6ac58bd54302a"), 0x56823, (byte) 0x18, 1);
        assertEquals("131d43e0dea1be5c5a1bfd971d852cbf712d7b4f57961fea3208afa8bca433f456ad09c7417e58bc69cf8866"
                + "d1353f74865e80781d202dfb3ecff7fcbc3b190fe82a204ed0e350fc0f6f2613b2f2bca6df5a473a57a4a00d"
                + "985ebad880d6f23864a07b01", Hex.toHexString(c.op(h("14a8ef69 3d678507 bbe7270a 7f67ff50"
                + "06c3525b 9807e467 c4e56000 ba338f5d 42955903 67518222 46c80d3b 38f07f4b e2d8ff58 05f51322"
                + "29bde93b bbdcaf38 2bf1ee97 2fbf9977 bada8945 847a2a6c 9ad34a66 7554e04d 1f7fa2c3 3241bd8f 01ba220d"))));
        // DIRECTION may only be 0 or 1, so 2 is refused.
        assertThrows(IllegalArgumentException.class, () -> new ZUCStreamCipher().init(ck, 0, (byte) 1, 2));
    }

    @Test
    void eia3Sets1And2AndMainSet3() throws Exception {
        ZUCMAC mac = new ZUCMAC();
        mac.init(new byte[16], 0, (byte) 0, 0);
        // The second argument is the length in bits: only the first bit of the 4 bytes counts.
        assertEquals("c8a9595e", Hex.toHexString(mac.mac(new byte[4], 1)));
        mac = new ZUCMAC();
        mac.init(h("47054125561eb2dda94059da05097850"), 0x561eb2dd, (byte) 0x14, 0);
        // 90 bits: all of the first 11 bytes and the top 2 bits of the 12th.
        assertEquals("6719a088", Hex.toHexString(mac.mac(new byte[12], 90)));

        // ZUCTest.main computes set 3
        String[] lines = StdOut.lines(() -> ZUCTest.main(new String[0]));
        // The last printed line must be the MAC; on failure the message shows every line printed.
        assertEquals("FAE8FF0B", lines[lines.length - 1], String.join("\n", lines));
    }
}
