/*
 * Crosses GmUtil2's SM2 helpers with BouncyCastle and with the GM/T 0009 classes SM2Signature and
 * SM2Cipher. Signatures made by GmUtil2 must verify under BC's SM2Signer. Raw r||s and DER must
 * convert both ways and match BC's plain and standard DSA encodings. Keys rebuilt from d, from X/Y
 * and from a certificate file must equal the generated ones, and a ciphertext that goes through
 * SM2Cipher's ASN.1 form and back must still decrypt. Each test makes its own key pair; the temp
 * directory is the only field JUnit fills in.
 */
package tech.mirovel.dove.security.sm2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.mirovel.pkcs.gmt0009.SM2Cipher;
import tech.mirovel.pkcs.gmt0009.SM2Signature;

/** GmUtil2 and the GM/T 0009 ASN.1 forms of SM2 ciphertexts and signatures. */
class GmUtil2Test {
    /**
     * GmUtil2's own signer ID as UTF-8 bytes; handing the same bytes to BC's SM2Signer makes both
     * sides hash the same Z, so any mismatch shows as a failed cross-verification.
     */
    private static final byte[] ID = GmUtil2.SIGN_ID.getBytes(UTF_8);
    /**
     * N is used only as the order given to the DSA encodings, which size r and s from its 256-bit
     * length: 32 bytes each, 64 bytes for the plain form; r below is kept under it.
     */
    private static final BigInteger N = new BigInteger("fffffffeffffffffffffffffffffffff7203df6b21c6052b53bbf40939d54123", 16);

    /**
     * JUnit makes a fresh temporary directory for each test and removes it afterwards; only the
     * certificate test writes to it.
     */
    @TempDir
    File dir;

    /**
     * GmUtil2 signs, its own verify accepts the message and rejects a changed one, then BC
     * verifies the same signature once it is turned from plain r||s into the DER form BC's
     * verifier expects.
     */
    @Test
    void signVerifyAgainstBouncyCastleAndTamperedMessageFails() throws Exception {
        KeyPair kp = GmUtil2.generateKeyPair();
        byte[] msg = "pay 100".getBytes(UTF_8);
        byte[] rs = GmUtil2.signSm3WithSm2(msg, ID, kp.getPrivate());
        assertTrue(GmUtil2.verifySm3WithSm2(msg, ID, rs, kp.getPublic()));
        assertFalse(GmUtil2.verifySm3WithSm2("pay 900".getBytes(UTF_8), ID, rs, kp.getPublic()));
        SM2Signer signer = new SM2Signer();
        // false selects verification; without ParametersWithID carrying the same ID, Z would
        // differ and BC would reject a good signature.
        signer.init(false, new ParametersWithID(ECUtil.generatePublicKeyParameter(kp.getPublic()), ID));
        signer.update(msg, 0, msg.length);
        assertTrue(signer.verifySignature(GmUtil2.rsPlainByteArrayToAsn1(rs)));
    }

    @Test
    void rsAndAsn1BothWaysInGmUtil2AndGmt0009() throws Exception {
        // r has its top bit set, s is short: both keep 32 bytes each
        BigInteger r = N.subtract(BigInteger.TEN), s = BigInteger.valueOf(0x1234);
        // Plain encoding pads each value to 32 bytes: s = 0x1234 becomes 30 zero bytes, then 12
        // 34.
        byte[] plain = PlainDSAEncoding.INSTANCE.encode(N, r, s);
        // DER INTEGERs are minimal and signed, so r, whose top bit is set, gains a leading 00 (33
        // content bytes), and s shrinks to two bytes; the converters must add and strip exactly
        // these.
        byte[] der = StandardDSAEncoding.INSTANCE.encode(N, r, s);
        assertArrayEquals(der, GmUtil2.rsPlainByteArrayToAsn1(plain));
        assertArrayEquals(plain, GmUtil2.rsAsn1ToPlainByteArray(der));
        assertArrayEquals(der, new SM2Signature(plain).toASN1Primitive().getEncoded());
        assertArrayEquals(plain, SM2Signature.getInstance(der).getRSPlain());
        // 63 bytes cannot split into two 32-byte halves; any RuntimeException counts as the
        // refusal.
        assertThrows(RuntimeException.class, () -> GmUtil2.rsPlainByteArrayToAsn1(new byte[63]));
    }

    @Test
    void keysFromDFromXYAndFromCertFile() throws Exception {
        KeyPair kp = GmUtil2.generateKeyPair();
        // getS is the private scalar d, so this rebuilds the key from d alone.
        ECPrivateKey priv = GmUtil2.getPrivatekeyFromD(((ECPrivateKey) kp.getPrivate()).getS());
        // normalize gives affine coordinates; BC refuses getAffineXCoord on a point not in normal
        // form.
        ECPoint q = GmUtil2.getPublickeyFromPrivatekey(priv).normalize();
        ECPublicKey pub = GmUtil2.getPublickeyFromXY(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        assertEquals(((ECPublicKey) kp.getPublic()).getW(), pub.getW());
        byte[] msg = "m".getBytes(UTF_8);
        assertTrue(GmUtil2.verifySm3WithSm2Asn1Rs(msg, ID, GmUtil2.signSm3WithSm2Asn1Rs(msg, ID, priv), pub));

        X500Name name = new X500Name("CN=test");
        // Self-signed: issuer and subject are both CN=test, serial 1, validity starting and ending
        // now, signed SM3withSM2 by the pair's own private key.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").build(kp.getPrivate())).getEncoded();
        File file = new File(dir, "sm2.cer");
        Files.write(file.toPath(), cert);
        // Comparing X.509 encodings proves the key read from the file is the same public key, not
        // just the same curve.
        assertArrayEquals(kp.getPublic().getEncoded(), GmUtil2.getPublickeyFromX509File(file).getEncoded());
    }

    @Test
    void gmt0009CipherToAsn1AndBackStillDecrypts() throws Exception {
        KeyPair kp = GmUtil2.generateKeyPair();
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(kp.getPublic()), new SecureRandom()));
        byte[] c = engine.processBlock(new byte[]{1, 2, 3}, 0, 3); // 04 || x || y || C3 || C2
        // c starts with the 04 tag and is wrapped with true; raw below has no tag and is wrapped
        // with false.
        byte[] der = new SM2Cipher(c, true).toASN1Primitive().getEncoded();
        // One element each for x, y, C3 and C2.
        assertEquals(4, ASN1Sequence.getInstance(der).size());
        byte[] back = SM2Cipher.getInstance(der).getCipherC132With04();
        // The same engine is re-initialised to decrypt; it only returns the plaintext if the tag
        // and every byte came back intact.
        engine.init(false, ECUtil.generatePrivateKeyParameter(kp.getPrivate()));
        assertArrayEquals(new byte[]{1, 2, 3}, engine.processBlock(back, 0, back.length));

        // 101 bytes: 32 for x, 32 for y, 32 for C3 and a 5-byte C2, with no 04 tag.
        byte[] raw = new byte[32 * 3 + 5];
        raw[1] = 0x01; // x = 00 01 ..: its INTEGER is shorter than 32 bytes
        raw[32] = (byte) 0x80; // y has its top bit set
        // The leading-zero x and the top-bit y are the two INTEGER edge cases; both must return as
        // exactly 32 bytes.
        assertArrayEquals(raw, SM2Cipher.getInstance(new SM2Cipher(raw, false).toASN1Primitive().getEncoded()).getCipherC132No04());
    }
}
