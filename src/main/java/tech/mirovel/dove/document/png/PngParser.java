/*
 * Reads a PNG file into memory as a list of raw chunks and prints them. The constructor opens the
 * file, checks the eight-byte signature, then loops reading each chunk's length, type code, data
 * and CRC, storing them in file order until the stream ends where a chunk would begin. print then
 * writes one hex dump per chunk through PngChunk.toString. Any failure, including a bad signature
 * or length, leaves the constructor as a RuntimeException.
 */
package tech.mirovel.dove.document.png;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.num.Ints;

public class PngParser {

    /**
     * Holds one chunk's four fields as raw bytes; chunkData stays null until the constructor sizes
     * it from the decoded length.
     */
    private static class PngChunk {
        public byte[] length = new byte[4];
        public byte[] chunkTypeCode = new byte[4];
        public byte[] chunkData = null;
        public byte[] crc = new byte[4];

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("length=").append(HexStringConvert.parseByte2HexStr(length));
            sb.append(", chunkTypeCode=").append(HexStringConvert.parseByte2HexStr(chunkTypeCode));
            // Decodes the type code bytes with the platform default charset so the chunk name is
            // readable next to its hex.
            sb.append(", chunkTypeCodeAscii=").append(new String(chunkTypeCode));
            sb.append(", chunkData=").append(HexStringConvert.parseByte2HexStr(chunkData));
            sb.append(", crc=").append(HexStringConvert.parseByte2HexStr(crc));
            sb.append('}');
            return sb.toString();
        }
    }

    private final List<PngChunk> chunks = new ArrayList<>();

    public PngParser(String filePath) {
        File file = new File(filePath);
        try (DataInputStream bis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] pngHeader = new byte[8];
            int readed = bis.read(pngHeader);
            // The header is compared, as hex text, to the standard PNG signature.
            if (!"89504E470D0A1A0A".equals(HexStringConvert.parseByte2HexStr(pngHeader))) {
                throw new IllegalAccessException("不是png文件");
            }
            // Ends only when reading a length hits end-of-stream; a chunk cut off part-way makes
            // readFully throw EOFException, which is wrapped below.
            while (true) {
                PngChunk pngChunk = new PngChunk();
                readed = bis.read(pngChunk.length);
                if (readed < 0) {
                    break;
                }
                bis.readFully(pngChunk.chunkTypeCode);
                int chunkDataLength = Ints.toInt(pngChunk.length);
                // Bounding the length by the file size rejects negative or oversized values before
                // the buffer is allocated, so a corrupt length larger than the whole file fails
                // here instead.
                if (chunkDataLength < 0 || chunkDataLength > file.length()) {
                    throw new IllegalAccessException("chunk长度无效");
                }
                pngChunk.chunkData = new byte[chunkDataLength];
                bis.readFully(pngChunk.chunkData);
                bis.readFully(pngChunk.crc);

                chunks.add(pngChunk);
            }
        } catch (Exception e) {
            // Checked exceptions, including the signature and length errors above, become
            // unchecked for the caller.
            throw new RuntimeException(e);
        }
    }

    public void print(PrintStream os) {
        for (PngChunk chunk : chunks) {
            os.println(chunk);
        }
    }

    /**
     * Parses a fixed sample file and prints its chunks to standard output.
     */
    public static void main(String[] args) {
        PngParser pngParser = new PngParser("F:\\Code\\ideaWorkspace\\MyJavaUtilsGradle\\src\\main\\resources\\templates\\sample.png");
        pngParser.print(System.out);
    }
}
