/*
 * Checks many small security helpers against known values, the JDK or BouncyCastle. The helpers
 * cover hex parsing, digests of strings and files, HMAC-SM3 and HMAC-SHA256, SM4-GCM with tag
 * checking, and 3DES in CBC and ECB modes. They also cover CRC-8 and CRC-24, zlib compression, a
 * byte shift cipher, BER to DER conversion, weak passwords, a seeded random key and signature
 * algorithm OIDs. Several helpers are also run through their main, with output captured by StdOut.
 */
package tech.mirovel.dove.security;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.StdOut;
import org.junit.jupiter.api.io.TempDir;

import tech.mirovel.dove.security.bc.DERCompat;
import tech.mirovel.dove.security.hmac.HMac;
import tech.mirovel.dove.security.sm4.SM4GCM;

class SecurityToolsTest {
    /**
     * Lower-case hex, so results are compared after toLowerCase.
     */
    private static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    @TempDir
    Path dir;

    @Test
    void hexAndHashUtilOnTextAndFiles() throws Exception {
        // Upper- and lower-case hex digits are both accepted; a non-hex pair such as "zz" must
        // raise IllegalArgumentException.
        byte[] b = HexStringConvert.parseHexStr2Byte("0a1BfF");
        assertArrayEquals(new byte[]{0x0a, 0x1b, (byte) 0xff}, b);
        assertThrows(IllegalArgumentException.class, () -> HexStringConvert.parseHexStr2Byte("zz"));

        assertEquals(SM3_ABC, HashUtil.getDigest("abc", HashUtil.SM3).toLowerCase());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.getDigest("abc", HashUtil.MD5).toLowerCase());
        Path f = dir.resolve("abc.txt");
        Files.write(f, "abc".getBytes(UTF_8));
        // The lower-case name "sm3" is accepted as well as the constant.
        assertEquals(SM3_ABC, Hex.toHexString(HashUtil.getDigestBytes(f.toFile(), "sm3")));
        byte[] big = new byte[3000]; // past the 1024-byte read buffer
        Files.write(f, big);
        // The file digest must equal the in-memory one, so the three reads of 1024, 1024 and 952
        // bytes must all be fed to the hash.
        assertArrayEquals(HashUtil.getDigestBytes(big, HashUtil.SHA256), HashUtil.getDigestBytes(f.toFile(), HashUtil.SHA256));
        // An unknown algorithm gives an empty string instead of an exception.
        assertEquals("", HashUtil.getDigest("abc", "NO-SUCH-HASH"));
    }

    @Test
    void hmacMainAndHmacsAgainstBouncyCastleAndJca() throws Exception {
        String[] lines = StdOut.lines(() -> HMac.main(new String[0]));
        assertEquals(3, lines.length);
        assertEquals(lines[0], lines[1]);
        byte[] msg = "message".getBytes(UTF_8);
        // 16 bytes is shorter than the 64-byte block of SM3 and SHA-256, and 100 bytes is longer,
        // which HMAC must hash down first, so both key paths are covered.
        for (int keyLen : new int[]{16, 100}) {
            byte[] key = new byte[keyLen];
            // Setting the first byte to the length makes the two keys differ beyond their size.
            key[0] = (byte) keyLen;
            org.bouncycastle.crypto.macs.HMac bc = new org.bouncycastle.crypto.macs.HMac(new SM3Digest());
            bc.init(new KeyParameter(key));
            bc.update(msg, 0, msg.length);
            byte[] ref = new byte[32];
            bc.doFinal(ref, 0);
            assertArrayEquals(ref, HMac.hmacSm3(key, msg));
            Mac jca = Mac.getInstance("HmacSHA256");
            jca.init(new SecretKeySpec(key, "HmacSHA256"));
            assertArrayEquals(jca.doFinal(msg), HMac.hmacSha256(key, msg));
        }
    }

    @Test
    void sm4GcmMatchesBouncyCastleAndWrongTagFails() throws Exception {
        byte[] key = new byte[16], iv = new byte[12], aad = "aad".getBytes(UTF_8);
        byte[] plain = new byte[40000]; // more than one update chunk
        byte[] ct = SM4GCM.encrypt(key, iv, aad, plain);
        GCMModeCipher gcm = GCMBlockCipher.newInstance(new SM4Engine());
        gcm.init(true, new AEADParameters(new KeyParameter(key), 128, iv, aad));
        // getOutputSize counts the ciphertext plus the 16-byte tag (128 bits).
        byte[] ref = new byte[gcm.getOutputSize(plain.length)];
        // processBytes returns how many bytes it wrote, and doFinal appends the rest and the tag
        // at that offset.
        gcm.doFinal(ref, gcm.processBytes(plain, 0, plain.length, ref, 0));
        assertArrayEquals(ref, ct);
        assertArrayEquals(plain, SM4GCM.decrypt(key, iv, aad, ct));
        // The last byte belongs to the tag, so flipping one bit must make decryption fail
        // authentication.
        ct[ct.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> SM4GCM.decrypt(key, iv, aad, ct));
    }

    @Test
    void threeDesCbcAndEcbMatchJca() throws Exception {
        ThreeDES cbc = new ThreeDES(ThreeDES.TDES_CBC_P5PADDING);
        byte[] key = cbc.HexString2Bytes(cbc.generatorHexKey());
        byte[] iv = Hex.decode("0102030405060708");
        byte[] data = "three DES, seventeen+ bytes".getBytes(UTF_8);
        // des3EncodeCBC takes no IV argument, so the IV is set on the instance first.
        cbc.setIV(iv);
        byte[] ct = cbc.des3EncodeCBC(key, data);
        Cipher jca = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        assertArrayEquals(jca.doFinal(data), ct);
        assertArrayEquals(data, cbc.des3DecodeCBC(key, iv, ct));
        // A new instance without setIV still decodes, because the IV is passed to des3DecodeCBC.
        assertArrayEquals(data, new ThreeDES(ThreeDES.TDES_CBC_P5PADDING).des3DecodeCBC(key, iv, ct)); // the IV passed, no setIV

        ThreeDES ecb = new ThreeDES(ThreeDES.TDES_ECB_NOPADDING);
        // Sixteen bytes are exactly two 8-byte DES blocks, so no padding is needed.
        byte[] blocks = Hex.decode("00112233445566778899aabbccddeeff");
        jca = Cipher.getInstance("DESede/ECB/NoPadding");
        jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        assertArrayEquals(jca.doFinal(blocks), ecb.des3Encode(key, blocks));
        // On the ECB instance des3DecodeCBC is called with a null IV and still restores the
        // blocks.
        assertArrayEquals(blocks, ecb.des3DecodeCBC(key, null, jca.doFinal(blocks)));
    }

    @Test
    void crcCompressShiftAndDer() throws Exception {
        // Both mains together print three lines.
        assertEquals(3, StdOut.lines(() -> {
            CRC8.main(new String[0]);
            CRC24.main(new String[0]);
        }).length);
        byte[] check = "123456789".getBytes(UTF_8); // CRC-8/MAXIM and CRC-24/OpenPGP check values
        assertEquals((byte) 0xA1, CRC8.crc8Maxim(check));
        // crc24 takes its input as hex text, so the bytes are hex-encoded first.
        assertEquals("21CF02", CRC24.crc24(Hex.toHexString(check)));

        String text = "compress me, compress me, 压缩";
        Inflater inflater = new Inflater();
        // The compressed form is a zlib stream that java.util.zip.Inflater reads; 100 bytes is
        // enough for this text in UTF-8.
        inflater.setInput(CompressUtil.compress(text));
        byte[] buf = new byte[100];
        assertEquals(text, new String(buf, 0, inflater.inflate(buf), UTF_8));
        assertArrayEquals(new byte[5000], CompressUtil.uncompress(CompressUtil.compress(new byte[5000])));
        // Input that is not compressed data comes back as the same text.
        assertEquals("not compressed", CompressUtil.uncompressToStr("not compressed".getBytes(UTF_8)));

        byte[] plain = {(byte) 0x81, (byte) 0x81, (byte) 0x81, 0, 0, 0, 0, 0, 0x01};
        // The expected bytes fit a left rotation of each byte by its index modulo 8: 0x81 at index
        // 1 becomes 0x03, at index 2 becomes 0x06, and 0x01 at index 8 stays 0x01.
        assertArrayEquals(new byte[]{(byte) 0x81, 0x03, 0x06, 0, 0, 0, 0, 0, 0x01}, ShiftCryptogram.encrypt(plain));
        assertArrayEquals(plain, ShiftCryptogram.decryptWithBase64(ShiftCryptogram.encryptWithBase64(plain)));

        BERSequence ber = new BERSequence(new ASN1Encodable[]{new BEROctetString(new byte[]{'a', 'b'})});
        // The BER sequence becomes definite-length DER: 30 04 wraps the octet string 04 02
        // followed by 'a' and 'b'.
        assertEquals("300404026162", Hex.toHexString(DERCompat.getDEREncoded(ber)));
    }

    @Test
    void weakPasswordsRandomKeyAndAlgorithmIds() {
        // Repeated digits and a plain ascending run count as weak, while 123465 breaks the run and
        // does not.
        assertTrue(WeakPasswordChecker.IsWeakPasswordForValidation("888888"));
        assertTrue(WeakPasswordChecker.IsWeakPasswordForValidation("123456"));
        assertFalse(WeakPasswordChecker.IsWeakPasswordForValidation("123465"));

        String k = RandomKey.random("seed");
        // The key is 32 lower-case hex characters, and the same seed gives the same key.
        assertTrue(k.matches("[0-9a-f]{32}"), k);
        assertEquals(k, RandomKey.random("seed"));

        assertEquals("MD5withRSA", AlgorithmId.getName("1.2.840.113549.1.1.4"));
        assertEquals("SHA1withRSA", AlgorithmId.getName("1.2.840.113549.1.1.5"));
        assertEquals("SHA256withRSA", AlgorithmId.getName("1.2.840.113549.1.1.11"));
        // An OID with no mapping gives null.
        assertNull(AlgorithmId.getName("1.2.156.10197.1.501"));
    }
}
