/*
 * Pads data to whole 16-byte blocks and checks and strips that padding again.
 */
package tech.mirovel.dove.padding;

import java.util.Arrays;

/**
 * PKCS#5/#7 padding to 16-byte blocks.
 */
public final class PKCS5Padding {
    private static final int BLOCK_SIZE = 16;

    public static byte[] padding(byte[] data) {
        // Pad is always 1 to 16. For example, 20 bytes get 12 bytes of 0x0C, and 32 bytes get a
        // full extra block of 0x10.
        int pad = BLOCK_SIZE - data.length % BLOCK_SIZE;
        byte[] result = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(result, data.length, result.length, (byte) pad);
        return result;
    }

    public static byte[] unpadding(byte[] data) {
        // Empty input gives pad 0, which fails the range check below.
        int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xFF;
        if (pad < 1 || pad > BLOCK_SIZE || pad > data.length) {
            throw new IllegalArgumentException("bad padding");
        }
        // Each of the last pad bytes must equal pad.
        for (int i = data.length - pad; i < data.length; i++) {
            if ((data[i] & 0xFF) != pad) {
                throw new IllegalArgumentException("bad padding");
            }
        }
        return Arrays.copyOf(data, data.length - pad);
    }
}
