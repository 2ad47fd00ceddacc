/*
 * Tests LocalKmsEncryptor against a KmsServerStub started once for the whole class on a free local
 * port, with the user alice registered. The encryptor is opened once in start and shared by every
 * test. The stub's two keys for alice are read back, so each result can be compared with a Bouncy
 * Castle computation done directly in the test: CBC and ECB through the sm4 helper, HMAC-SM3 and
 * SM4-GCM. FPE is checked by round trip and by the character classes of its output.
 */
package mirovel.kms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdk.constant.SimkeyFpeAlphabet;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.kms.KmsServerStub;

class LocalKmsEncryptorTest {
    static final String APP_ID = "app-1";
    static final String APP_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final byte[] DATA = "some data, longer than one block".getBytes(UTF_8);
    static KmsServerStub server;
    static String url;
    static LocalKmsEncryptor kms;
    static byte[] encKey;
    static byte[] hmacKey;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub bind any free port, which getPort then reports for the URL.
        server = new KmsServerStub(APP_ID, APP_KEY).addUser("alice", "s3cret").start(0);
        url = "http://127.0.0.1:" + server.getPort();
        // Opening the encryptor contacts the stub, so a wrong secret or an unreachable server
        // already fails at this point, as fetchesBothKeys checks.
        kms = open(APP_KEY, "s3cret");
        // Index 0 of the stub's key array is used as the encryption key and index 1 as the HMAC
        // key, matching how the assertions below use them.
        encKey = server.keysOf("alice")[0];
        hmacKey = server.keysOf("alice")[1];
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static LocalKmsEncryptor open(String appKey, String secret) throws KMSException {
        return new LocalKmsEncryptor(new KmsClient(url, APP_ID, appKey), "0A0B", "alice", "0C0D", secret);
    }

    /** Both keys arrive SM2-encrypted and are the server's; a wrong secret or no server give KMSException. */
    @Test
    void fetchesBothKeys() throws Exception {
        // encrypt returns Base64 of a DER SymmetricCiphertext; decrypting its ciphertext with the
        // stub key and the carried IV under padded SM4-CBC must give DATA back.
        SymmetricCiphertext sc = SymmetricCiphertextUtil.fromDer(Base64.getDecoder().decode(kms.encrypt(DATA)));
        assertArrayEquals(DATA, sm4(CBCBlockCipher.newInstance(new SM4Engine()), false, encKey, sc.getIv(), sc.getCiphertext()));
        // The expected MAC is the 32-byte HMAC-SM3 under the stub's HMAC key, and it must equal
        // the ciphertext field of the DER that mac returns.
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(hmacKey));
        hmac.update(DATA, 0, DATA.length);
        byte[] expected = new byte[32];
        hmac.doFinal(expected, 0);
        assertArrayEquals(expected, SymmetricCiphertextUtil.fromDer(Base64.getDecoder().decode(kms.mac(DATA))).getCiphertext());

        assertThrows(KMSException.class, () -> open(APP_KEY, "wrong"));
        // Binding a server socket to port 0 and closing it at once leaves a known local port with
        // nothing listening, so the connection attempt below is refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertThrows(KMSException.class, () -> new LocalKmsEncryptor(new KmsClient("http://127.0.0.1:" + closed, APP_ID, APP_KEY), "0A0B", "alice", "0C0D", "s3cret"));
    }

    /** CBC round trips with a random and a given IV (kept, not changed); ECB (sgdId 1025) decrypts; other algorithms are refused. */
    @Test
    void cbcRoundTrip() throws Exception {
        assertArrayEquals(DATA, kms.decrypt(kms.encrypt(DATA)));
        // Without an IV each call uses a random one, so two encryptions of the same data differ.
        assertNotEquals(kms.encrypt(DATA), kms.encrypt(DATA));
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);
        String withIv = kms.encrypt(DATA, iv);
        assertArrayEquals(DATA, kms.decrypt(withIv));
        // A caller-given IV makes encryption repeatable and is stored as given, and the caller's
        // array still holds 7 afterwards.
        assertEquals(withIv, kms.encrypt(DATA, iv));
        assertArrayEquals(iv, SymmetricCiphertextUtil.fromDer(Base64.getDecoder().decode(withIv)).getIv());
        assertEquals(7, iv[15]);

        // A padded SM4 engine with no mode and no IV is ECB; it is built here under the stub key
        // so decrypt receives a ciphertext made outside the encryptor.
        byte[] ecb = sm4(new SM4Engine(), true, encKey, null, DATA);
        assertArrayEquals(DATA, kms.decrypt(SymmetricCiphertextUtil.toBase64(new SymmetricCiphertext(2, 1025, true, ecb, null, "0A0B", null, "SOFTWARE", null))));
        // The same ECB bytes labelled with sgdId 1027 instead of 1025 must be refused.
        assertThrows(KMSException.class, () -> kms.decrypt(SymmetricCiphertextUtil.toBase64(new SymmetricCiphertext(2, 1027, true, ecb, null, "0A0B", null, "SOFTWARE", null))));
    }

    /** FPE keeps each character's alphabet (others stay) and decrypts back; an empty alphabet list is refused. */
    @Test
    void fpeRoundTrip() throws Exception {
        List<SimkeyFpeAlphabet> digits = Collections.singletonList(SimkeyFpeAlphabet.NUMERIC);
        byte[] tweak = "t".getBytes(UTF_8);
        // In a phone-like number the digits are encrypted within the numeric alphabet, while the
        // dashes, outside that alphabet, stay in place.
        String enc = kms.fpeEncrypt(digits, tweak, "138-0013-8000");
        assertTrue(enc.matches("\\d{3}-\\d{4}-\\d{4}"), enc);
        assertNotEquals("138-0013-8000", enc);
        assertEquals("138-0013-8000", kms.fpeDecrypt(digits, tweak, enc));
        List<SimkeyFpeAlphabet> letters = Arrays.asList(SimkeyFpeAlphabet.LOWER_CASE, SimkeyFpeAlphabet.UPPER_CASE);
        String word = kms.fpeEncrypt(letters, tweak, "HelloWorld42");
        // With only letter alphabets, the trailing digits lie outside them and pass through
        // unchanged.
        assertTrue(word.matches("[a-zA-Z]{10}42"), word);
        assertEquals("HelloWorld42", kms.fpeDecrypt(letters, tweak, word));
        assertThrows(KMSException.class, () -> kms.fpeEncrypt(Collections.emptyList(), tweak, "123456"));
    }

    /** SM4-GCM equals BouncyCastle's under the user key, decrypts back, and a changed ciphertext fails. */
    @Test
    void gcmRoundTrip() throws Exception {
        // A 12-byte all-zero IV; the same IV and AAD must be supplied again for decryption.
        byte[] iv = new byte[12];
        byte[] aad = "header".getBytes(UTF_8);
        String ct = kms.sm4GcmEncrypt(DATA, iv, aad);
        GCMModeCipher gcm = GCMBlockCipher.newInstance(new SM4Engine());
        // The expected value is Bouncy Castle SM4-GCM with a 128-bit tag, so the output is the
        // ciphertext followed by 16 tag bytes.
        gcm.init(true, new AEADParameters(new KeyParameter(encKey), 128, iv, aad));
        byte[] expected = new byte[gcm.getOutputSize(DATA.length)];
        gcm.doFinal(expected, gcm.processBytes(DATA, 0, DATA.length, expected, 0));
        assertArrayEquals(expected, Base64.getDecoder().decode(ct));
        assertArrayEquals(DATA, kms.sm4GcmDecrypt(ct, iv, aad));
        // Flipping one bit of the ciphertext must make tag verification fail.
        expected[3] ^= 1;
        assertThrows(KMSException.class, () -> kms.sm4GcmDecrypt(Base64.getEncoder().encodeToString(expected), iv, aad));
    }

    /**
     * Runs any SM4 block mode with PKCS7 padding; a null iv gives a bare KeyParameter, which suits
     * the ECB case.
     */
    static byte[] sm4(BlockCipher mode, boolean encrypt, byte[] key, byte[] iv, byte[] in) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(mode, new PKCS7Padding());
        cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is only an upper bound, so the result is cut to the processBytes plus
        // doFinal counts. For example, DATA's 32 bytes encrypt to 48 bytes because a full padding
        // block is added, and decrypting those 48 bytes fills only 32 of a 48-byte buffer.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        return Arrays.copyOf(out, n + cipher.doFinal(out, n));
    }
}
