package tech.mirovel.pkcs.gmt0009;

/**
 * The leading byte of an uncompressed EC point.
 */
public final class Header04 {
    public static final byte[] header = {0x04};
}
