package tech.mirovel.dove.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;

class PrivSignPreProccessTest {
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final String MAIN_KEY = "042C4C897B191515749653BCE8D40C9C170ED12A08E8B27AC2B47918A3CA8845BDC76E9713F080A8B5EC8A4E442CFE17C89328C24894B26D31B8833F5DBAFEEEA4";

    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] b32(BigInteger v) {
        return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), GM/T 0003.2, default ID. */
    private static byte[] z(String pubHex) {
        ECPoint p = X9.getCurve().decodePoint(Hex.decode(pubHex)).normalize();
        ECPoint g = X9.getG();
        return sm3(new byte[]{0, (byte) 128}, "1234567812345678".getBytes(StandardCharsets.US_ASCII),
                b32(X9.getCurve().getA().toBigInteger()), b32(X9.getCurve().getB().toBigInteger()),
                b32(g.getAffineXCoord().toBigInteger()), b32(g.getAffineYCoord().toBigInteger()),
                b32(p.getAffineXCoord().toBigInteger()), b32(p.getAffineYCoord().toBigInteger()));
    }

    @Test
    void givesSm3OfZAndMessage() throws Exception {
        SM2UtilsC132No04.SM2Keypair kp = SM2UtilsC132No04.generateKeyPair();
        byte[] m = "abc".getBytes(StandardCharsets.UTF_8);
        byte[] e = PrivSignPreProccess.sm3WithPreProccessRight(m, kp.pubKey);
        assertArrayEquals(sm3(z("04" + kp.pubKey), m), e);
        // the same e that BouncyCastle's SM2Signer signs under the default id
        SM2Signer s = new SM2Signer();
        ECDomainParameters dom = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
        s.init(true, new ParametersWithID(new ParametersWithRandom(
                new ECPrivateKeyParameters(new BigInteger(1, Hex.decode(kp.privKey)), dom), new SecureRandom()),
                "1234567812345678".getBytes()));
        s.update(m, 0, m.length);
        byte[] sig = SM2UtilsC132No04.rsAsn1ToPlainByteArray(s.generateSignature());
        assertTrue(SM2UtilsC132No04.verifySignHashNotZ(Hex.decode(kp.pubKey), e, sig));
        assertEquals(0, PrivSignPreProccess.sm3WithPreProccessRight(m, "").length);
    }

    @Test
    void mainPrintsZAndDigestOfHashedMessage() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PrivSignPreProccess.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().trim().split("\\R");
        assertEquals("Z:" + Hex.toHexString(z(MAIN_KEY)).toUpperCase(), lines[0]);
        byte[] expected = sm3(z(MAIN_KEY), sm3("123456".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Hex.toHexString(expected).toUpperCase(), lines[lines.length - 1]);
    }
}
