/*
 * Decodes standard Base64 after stripping all whitespace, so line-wrapped text reads back.
 * Malformed input becomes CEFormatException carrying the JDK's message.
 */
package tech.mirovel.dove.encoding;

import java.io.IOException;
import java.util.Base64;

import tech.mirovel.dove.encoding.base64.CEFormatException;

/**
 * Reads Base64 with or without line breaks.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String base64) throws IOException {
        try {
            return Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new CEFormatException(e.getMessage());
        }
    }
}
