/*
 * Recomputes the SM2 user-identity hash Z by hand from the curve parameters and a public key, and
 * checks that sm3WithPreProccessRight returns SM3(Z || message). It also checks that an empty key
 * raises a RuntimeException. A key whose x coordinate itself starts with 04 must give the same
 * digest with or without an extra 04 prefix. The last part checks the first and last lines main
 * prints.
 */
package tech.mirovel.dove.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.StdOut;

/** SM2UtilsC132No04Test also checks, through BouncyCastle's SM2Signer, that sm3WithPreProccessRight is the e it signs. */
class PrivSignPreProccessTest {
    /**
     * Uncompressed point: 04, then the 32-byte x and the 32-byte y in hex; the method under test
     * gets it without the 04 via substring(2).
     */
    private static final String KEY = "042C4C897B191515749653BCE8D40C9C170ED12A08E8B27AC2B47918A3CA8845BDC76E9713F080A8B5EC8A4E442CFE17C89328C24894B26D31B8833F5DBAFEEEA4";

    /**
     * Feeds the parts in order as one SM3 input and returns the 32-byte digest.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /**
     * Coordinates go into Z as fixed 32-byte big-endian values, with leading zeros where needed.
     */
    private static byte[] b32(ECPoint p, boolean x) {
        BigInteger v = x ? p.getAffineXCoord().toBigInteger() : p.getAffineYCoord().toBigInteger();
        return BigIntegers.asUnsignedByteArray(32, v);
    }

    @Test
    void zPreprocessingAndMain() throws Exception {
        // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), GM/T 0003.2, default id
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECPoint p = x9.getCurve().decodePoint(Hex.decode(KEY)).normalize();
        // The first two bytes hold the identity's length in bits, big-endian: 16 ASCII characters
        // times 8 gives 128, that is 0x0080.
        byte[] z = sm3(new byte[]{0, (byte) 128}, "1234567812345678".getBytes(StandardCharsets.US_ASCII),
                BigIntegers.asUnsignedByteArray(32, x9.getCurve().getA().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, x9.getCurve().getB().toBigInteger()),
                b32(x9.getG(), true), b32(x9.getG(), false), b32(p, true), b32(p, false));
        byte[] m = "abc".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(sm3(z, m), PrivSignPreProccess.sm3WithPreProccessRight(m, KEY.substring(2)));
        assertThrows(RuntimeException.class, () -> PrivSignPreProccess.sm3WithPreProccessRight(m, ""));
        String x04 = "04B3CB10C9C6D8E27C1AAB770F67F543125DCDD589C2FF82668C74D78CE20ACE63516355287E39FE4918E5C02E2B0B930C94816E63C4BC72739A8FD805174A4B"; // 11G: x begins with 04
        // Both forms must hash alike, so a leading 04 on a 128-character key cannot by itself be
        // taken as the prefix.
        assertArrayEquals(PrivSignPreProccess.sm3WithPreProccessRight(m, "04" + x04), PrivSignPreProccess.sm3WithPreProccessRight(m, x04));

        // main prints Z first and the final digest last.
        String[] lines = StdOut.lines(() -> PrivSignPreProccess.main(new String[0]));   // SM3(Z || SM3("123456")) for KEY
        assertEquals("Z:" + Hex.toHexString(z).toUpperCase(), lines[0]);
        assertEquals(Hex.toHexString(sm3(z, sm3("123456".getBytes()))).toUpperCase(), lines[lines.length - 1]);
    }
}
