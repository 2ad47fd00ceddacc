package tech.mirovel.dove.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with a line break after every 76 characters.
 */
public class BASE64Encoder {

    public String encode(byte[] data) {
        return new String(Base64.getMimeEncoder(76, new byte[]{'\n'}).encode(data), StandardCharsets.US_ASCII);
    }
}
