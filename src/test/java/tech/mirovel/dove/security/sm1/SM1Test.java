package tech.mirovel.dove.security.sm1;

import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.exception.SDFEncryptionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SM1 through SDFOneTimeOperation on the card stand-in, which computes SM4 where SM1 is asked: so
 * the output must equal BouncyCastle's SM4 in the same mode.
 */
class SM1Test {
    private static final SDF CARD = new SDF();
    private static final byte[] KEY = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] TEXT = "SM1 on the cipher card: 34 bytes..".getBytes(StandardCharsets.UTF_8);

    private static byte[] bcSm4(String transformation, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(transformation, new BouncyCastleProvider());
        SecretKeySpec key = new SecretKeySpec(KEY, "SM4");
        if (iv == null) {
            c.init(Cipher.ENCRYPT_MODE, key);
        } else {
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    @Test
    void ecbRoundTripsWithAndWithoutPadding() throws Exception {
        // GB/T 32907's vector: key = plaintext
        assertArrayEquals(Hex.decode("681EDF34D206965E86B3E94F536E4246"), SM1.ecbEncrypt(CARD, KEY, false, KEY));

        byte[] enc = SM1.ecbEncrypt(CARD, KEY, true, TEXT);
        assertArrayEquals(bcSm4("SM4/ECB/PKCS7Padding", null, TEXT), enc);
        assertArrayEquals(TEXT, SM1.ecbDecrypt(CARD, KEY, true, enc));

        byte[] blocks = Arrays.copyOf(TEXT, 32);
        enc = SM1.ecbEncrypt(CARD, KEY, false, blocks);
        assertArrayEquals(bcSm4("SM4/ECB/NoPadding", null, blocks), enc);
        assertArrayEquals(blocks, SM1.ecbDecrypt(CARD, KEY, false, enc));
    }

    @Test
    void cbcRoundTripsWithPadding() throws Exception {
        byte[] iv = Hex.decode("000102030405060708090A0B0C0D0E0F");
        byte[] enc = SM1.cbcEncrypt(CARD, KEY, iv, true, TEXT);
        assertArrayEquals(bcSm4("SM4/CBC/PKCS7Padding", iv, TEXT), enc);
        assertArrayEquals(TEXT, SM1.cbcDecrypt(CARD, KEY, iv, true, enc));
        assertArrayEquals(Hex.decode("000102030405060708090A0B0C0D0E0F"), iv);
    }

    @Test
    void failingCardCallsSurfaceWithTheirCode() {
        SDFEncryptionException e = assertThrows(SDFEncryptionException.class, () -> SM1.ecbEncrypt(CARD, KEY, false, TEXT));
        assertEquals(SDF.SDR_INARGERR, e.getRc());
        assertTrue(e.getMessage().contains("SDF_Encrypt"), e.getMessage());

        e = assertThrows(SDFEncryptionException.class, () -> SM1.cbcDecrypt(CARD, KEY, new byte[8], false, new byte[16]));
        assertEquals(SDF.SDR_INARGERR, e.getRc());
        assertTrue(e.getMessage().contains("SDF_Decrypt"), e.getMessage());

        e = assertThrows(SDFEncryptionException.class, () -> SM1.ecbEncrypt(CARD, new byte[0], true, TEXT));
        assertEquals(SDF.SDR_KEYERR, e.getRc());
        assertTrue(e.getMessage().contains("SDF_ImportKey"), e.getMessage());

        // a session that does not open: the code comes out, and the device is closed again
        long[] closed = {0};
        SDF noSession = new SDF() {
            @Override
            public int SDF_OpenSession(long hDeviceHandle, MyLong phSessionHandle) {
                return SDR_OPENSESSION;
            }

            @Override
            public int SDF_CloseDevice(long hDeviceHandle) {
                closed[0] = hDeviceHandle;
                return super.SDF_CloseDevice(hDeviceHandle);
            }
        };
        e = assertThrows(SDFEncryptionException.class, () -> SM1.ecbEncrypt(noSession, KEY, true, TEXT));
        assertEquals(SDF.SDR_OPENSESSION, e.getRc());
        assertTrue(e.getMessage().contains("SDF_OpenSession"), e.getMessage());
        assertNotEquals(0, closed[0]);
    }
}
