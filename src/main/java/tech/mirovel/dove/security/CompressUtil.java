/*
 * Compresses and decompresses bytes in zlib format with java.util.zip, pumping data through a
 * 1024-byte buffer into a ByteArrayOutputStream. The string helpers use UTF-8 and wrap the byte
 * methods, falling back to uncompressed data when those throw.
 */
package tech.mirovel.dove.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressUtil {
    private static final String ENCODING = "UTF-8";
    private static final int COMPRESS_LEVEL = 2;

    /**
     * @decription 解压缩
     */
    public static byte[] uncompress(byte[] inputByte) throws IOException {
        int len;
        Inflater inflater = new Inflater();
        inflater.setInput(inputByte);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        try {
            while (!inflater.finished()) {
                // All input is supplied up front, so inflate returns 0 only when it needs more
                // input or a dictionary; breaking here stops truncated data from looping forever.
                if ((len = inflater.inflate(buff)) == 0) {
                    break;
                }
                bos.write(buff, 0, len);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Frees the inflater's native memory on success and failure alike.
            inflater.end();
            bos.close();
        }
        return bos.toByteArray();
    }

    // 字符串的解压
    @SuppressWarnings("unused")
    public static String uncompressToStr(byte[] input) {
        try {
            byte[] result = uncompress(input);
            return new String(result, ENCODING);
        } catch (Exception e) {
            // Decodes the input itself with the platform charset, so data that was never
            // compressed still comes back as text.
            return new String(input);
        }

    }

    /**
     * @decription 压缩 参数inputByte为要被压缩的字节数组，返回压缩后的字节数组
     */
    public static byte[] compress(byte[] inputByte) throws IOException {
        int len = 0;
        Deflater compresser = new Deflater(COMPRESS_LEVEL);
        compresser.setInput(inputByte);
        // Without finish the deflater never reports finished and the loop below would not end.
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        try {
            while (!compresser.finished()) {
                len = compresser.deflate(buff);
                bos.write(buff, 0, len);
            }
            compresser.end();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bos.close();
        }
        return bos.toByteArray();
    }

    /**
     * @decription 字符串压缩
     */
    public static byte[] compress(String str) {
        byte[] input = null;
        try {
            input = str.getBytes(ENCODING);
            return compress(input);
        } catch (Exception e) {
            // Gives the uncompressed UTF-8 bytes if compression threw, or null when str is null.
            return input;
        }

    }

    public static void main(String[] args) throws Exception {
    }
}
