package tech.mirovel.dove.num;

/**
 * Reads a byte array from the front, one segment at a time.
 */
public class BytearraySegmentReader {
    private final byte[] data;
    private int position;

    public BytearraySegmentReader(byte[] data) {
        this.data = data;
    }

    public byte[] readBytes(int len) {
        byte[] result = ByteUtil.subBytes(data, position, len);
        position += len;
        return result;
    }

    public byte[] readLeft() {
        return readBytes(data.length - position);
    }
}
