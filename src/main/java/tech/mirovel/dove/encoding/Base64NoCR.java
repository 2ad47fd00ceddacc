/*
 * Thin wrappers over the JDK's basic Base64 codec. It writes no line breaks, and on decode it
 * rejects whitespace and other non-alphabet bytes with IllegalArgumentException.
 */
package tech.mirovel.dove.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 without line breaks.
 */
public final class Base64NoCR {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static String encodeToStr(byte[] data) {
        // US-ASCII is enough here, since Base64 output contains only ASCII characters.
        return new String(encode(data), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    public static byte[] decode(byte[] base64) {
        return Base64.getDecoder().decode(base64);
    }
}
