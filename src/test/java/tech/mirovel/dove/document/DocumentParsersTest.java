/*
 * Writes a tiny PDF and a PNG into a temporary folder and checks what PDFParser and PngParser read
 * back. For the PDF this covers objects looked up by number and generation, image streams as hex,
 * references followed depth first, and the image behind an annotation's appearance. For the PNG it
 * covers each chunk's printed fields. PDFRegularRef's reference matching is checked on a string
 * and on what its main prints.
 */
package tech.mirovel.dove.document;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.StdOut;
import org.junit.jupiter.api.io.TempDir;

import tech.mirovel.dove.document.pdf.PDFParser;
import tech.mirovel.dove.document.pdf.PDFRegularRef;
import tech.mirovel.dove.document.png.PngParser;

class DocumentParsersTest {
    @TempDir
    Path dir;

    @Test
    void pdfObjectsImagesReferencesAndAppearanceImage() throws Exception {
        String pdf = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
                + "3 0 obj\n<< /Type /Page /Parent 2 0 R /Annots [4 0 R 9 0 R] >>\nendobj\n"
                + "4 0 obj\n<< /Type /Annot /AP << /N 5 0 R >> >>\nendobj\n"
                + "5 0 obj\n<< /Subtype /Form /Resources << /XObject << /Im1 12 0 R >> >> >>\nstream\n\nendstream\nendobj\n"
                + "12 0 obj\n<< /Subtype /Image /Width 2 /Height 1 >>\nstream\n\u00ff\0\0\0\u00ff\0\nendstream\nendobj\n"
                + "trailer\n<< /Root 1 0 R >>\n%%EOF\n";
        Path file = dir.resolve("small.pdf");
        Files.write(file, pdf.getBytes(ISO_8859_1));
        PDFParser parser = new PDFParser(file.toString());

        // Objects are looked up by a "number generation" key such as "3 0", the same form buildKey
        // produces.
        PDFParser.PDFObj page = parser.getByNumberWithGen("3 0");
        assertEquals("3", page.getPdfNumber());
        assertEquals("0", page.getPdfGeneration());
        assertTrue(page.getAsciiObjInfo().contains("/Type /Page /Parent"));
        List<PDFParser.PDFImage> images = parser.getPDFImages();
        assertEquals(1, images.size());
        assertEquals("12 0", PDFParser.buildKey(images.get(0)));
        assertEquals("FF000000FF00", images.get(0).getImageInHex());
        // depth first; the cycle 2 -> 3 -> 2 stops and the missing 9 0 is skipped
        assertEquals(Arrays.asList("2 0", "3 0", "4 0", "5 0", "12 0"), parser.getRefs(parser.getByNumberWithGen("1 0"))
                .stream().map(PDFParser::buildKey).collect(Collectors.toList()));
        // Object 4's /AP /N points at form 5, and form 5's /XObject resources name image 12. The
        // test expects the very instance getPDFImages returned, while object 12, which has no
        // appearance, gives null.
        assertSame(images.get(0), parser.getAppearanceImage("4 0"));
        assertNull(parser.getAppearanceImage("12 0"));

        // Only "n g R" triples match, in order and with duplicates kept; "5 0" without R is not a
        // reference.
        assertEquals(Arrays.asList("2 0", "10 0", "2 0"), PDFRegularRef.findRefs("/P 2 0 R /A [10 0 R 2 0 R] /W 5 0"));
        // main prints one reference per line, and joining them with commas compares the whole
        // output at once.
        assertEquals("2 0 R,5 0 R,12 0 R,10 0 R,11 0 R,4 0 R,49 0 R,58 0 R", String.join(",", StdOut.lines(() -> PDFRegularRef.main(new String[0]))));
    }

    @Test
    void pngChunksOfAWrittenPng() throws Exception {
        Path file = dir.resolve("a.png");
        // Writes a 3 by 2 all-black RGB image; write returns false if no PNG writer is available.
        assertTrue(ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file.toFile()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // print writes one line per chunk: IHDR first, then IDAT data, with IEND last.
        new PngParser(file.toString()).print(new PrintStream(out, true));
        String[] lines = out.toString().trim().split("\\R");
        CRC32 crc = new CRC32();
        // A chunk's CRC covers its type code and data but not its length field, so the expected
        // value is computed over "IHDR" plus the thirteen data bytes.
        crc.update(Hex.decode("49484452" + "00000003" + "00000002" + "0802000000")); // IHDR: 3 x 2, 8-bit RGB
        assertEquals("{length=0000000D, chunkTypeCode=49484452, chunkTypeCodeAscii=IHDR, chunkData=000000030000000208020000"
                + String.format("00, crc=%08X}", crc.getValue()), lines[0]);
        assertTrue(lines[1].contains("chunkTypeCodeAscii=IDAT"));
        // IEND carries no data, so its CRC depends on the type code alone and is a fixed value.
        assertEquals("{length=00000000, chunkTypeCode=49454E44, chunkTypeCodeAscii=IEND, chunkData=, crc=AE426082}", lines[lines.length - 1]);

        // Replaces the file with bytes that do not begin with the PNG signature, which the
        // constructor must reject.
        Files.write(file, "GIF89a, not a png".getBytes(ISO_8859_1));
        assertThrows(RuntimeException.class, () -> new PngParser(file.toString()));
    }
}
