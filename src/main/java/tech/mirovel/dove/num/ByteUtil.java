package tech.mirovel.dove.num;

public final class ByteUtil {

    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] result = new byte[len];
        System.arraycopy(src, start, result, 0, len);
        return result;
    }

    public static byte[] contact(byte[] first, byte[] second) {
        return contact2(first, second);
    }

    public static byte[] contact2(byte[]... parts) {
        int len = 0;
        for (byte[] part : parts) {
            len += part.length;
        }
        byte[] result = new byte[len];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * Copies src right-aligned into dst: a longer src loses its leading bytes, a shorter one is
     * preceded by zeros. Returns dst.
     */
    public static byte[] copyFixedLength(byte[] src, byte[] dst) {
        if (src.length >= dst.length) {
            System.arraycopy(src, src.length - dst.length, dst, 0, dst.length);
        } else {
            System.arraycopy(src, 0, dst, dst.length - src.length, src.length);
        }
        return dst;
    }

    /**
     * The eight bits of b, high bit first, e.g. 0x5A gives "01011010".
     */
    public static String byteToBit(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }
}
