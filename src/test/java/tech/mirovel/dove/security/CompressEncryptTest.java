/*
 * Round-trips a repetitive mix of Chinese and English text through CompressEncrypt. The output is
 * Base64 and shorter than the input, because fifty near-identical lines compress well. The same
 * key restores the text, and a different key raises a RuntimeException.
 */
package tech.mirovel.dove.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CompressEncryptTest {

    @Test
    void roundTripAndWrongKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 50; i++) sb.append("压缩加密 compress then encrypt ").append(i).append('\n');
        String msg = sb.toString();
        String enc = CompressEncrypt.compressEncrypt(msg, "my key");
        assertTrue(enc.matches("[A-Za-z0-9+/=]+") && enc.length() < msg.length(), enc);
        assertEquals(msg, CompressEncrypt.uncompressDecrypt(enc, "my key"));
        assertThrows(RuntimeException.class, () -> CompressEncrypt.uncompressDecrypt(enc, "other key"));
    }
}
