/*
 * Tests SM2UtilsC132No04, which handles keys as hex strings (x||y without the 04 prefix, and d)
 * and ciphertexts as C1||C3||C2 without C1's 04 tag, against BouncyCastle on sm2p256v1. Every test
 * instance gets a fresh key pair from the utility, rebuilt as BC parameters, so ciphertexts and
 * signatures can cross between the two sides in both directions. It also covers signing a
 * precomputed e = SM3(Z||M), DER conversion, and the JCA keys made by SM2KeypairConverter.
 */
package tech.mirovel.dove.security.sm2;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.security.PrivSignPreProccess;

class SM2UtilsC132No04Test {
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
    /**
     * PrivSignPreProccess takes no ID, yet bcVerify with this ID accepts signatures over its hash,
     * so its Z must be computed over this same value.
     */
    private static final byte[] ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    /**
     * The Chinese characters put multi-byte UTF-8 into the input: 19 ASCII bytes plus 6, 25 bytes
     * in all.
     */
    private static final byte[] MSG = "message to protect 消息".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit builds a new instance for each test method, so each test runs with its own key pair.
     */
    private final SM2UtilsC132No04.SM2Keypair kp = SM2UtilsC132No04.generateKeyPair();

    /**
     * pubKey is 128 hex digits of x||y; prepending 04 gives the uncompressed encoding decodePoint
     * accepts.
     */
    private final ECPublicKeyParameters bcPub = new ECPublicKeyParameters(X9.getCurve().decodePoint(Hex.decode("04" + kp.pubKey)), DOMAIN);
    /**
     * Signum 1 reads d as positive even when its top bit is set.
     */
    private final ECPrivateKeyParameters bcPriv = new ECPrivateKeyParameters(new BigInteger(1, Hex.decode(kp.privKey)), DOMAIN);

    private boolean bcVerify(byte[] derSig, byte[] msg) {
        SM2Signer v = new SM2Signer();
        v.init(false, new ParametersWithID(bcPub, ID));
        v.update(msg, 0, msg.length);
        return v.verifySignature(derSig);
    }

    @Test
    void encryptDecryptInteropWithBouncyCastle() throws Exception {
        byte[] pub = Hex.decode(kp.pubKey), priv = Hex.decode(kp.privKey);
        byte[] c = SM2UtilsC132No04.encrypt(pub, MSG);
        // 64 bytes of C1 without the tag, 32 of C3, then C2 as long as the message: 64 + 32 + 25 =
        // 121.
        assertEquals(64 + 32 + MSG.length, c.length);
        assertArrayEquals(MSG, SM2UtilsC132No04.decrypt(priv, c));

        SM2Engine bc = new SM2Engine(SM2Engine.Mode.C1C3C2);
        bc.init(false, bcPriv);
        // BC wants the 04 tag, so it is prepended and the length grows by one.
        assertArrayEquals(MSG, bc.processBlock(Arrays.prepend(c, (byte) 4), 0, c.length + 1));

        byte[] longMsg = new byte[100];   // more than one KDF block
        new SecureRandom().nextBytes(longMsg);
        bc.init(true, new ParametersWithRandom(bcPub, new SecureRandom()));
        byte[] bcC = bc.processBlock(longMsg, 0, longMsg.length);
        // Dropping BC's first byte, the 04 tag, gives the tagless form decrypt expects.
        assertArrayEquals(longMsg, SM2UtilsC132No04.decrypt(priv, Arrays.copyOfRange(bcC, 1, bcC.length)));

        byte[] other = Hex.decode(SM2UtilsC132No04.generateKeyPair().privKey);
        // A key that does not match yields null rather than an exception.
        assertNull(SM2UtilsC132No04.decrypt(other, c));
    }

    @Test
    void signVerifiesHereAndWithBouncyCastle() throws Exception {
        byte[] pub = Hex.decode(kp.pubKey);
        byte[] sig = SM2UtilsC132No04.sign(ID, Hex.decode(kp.privKey), MSG);
        assertEquals(64, sig.length);
        assertTrue(SM2UtilsC132No04.verifySign(ID, pub, MSG, sig));
        byte[] der = SM2UtilsC132No04.rsPlainByteArrayToAsn1(sig);
        assertTrue(bcVerify(der, MSG));
        assertArrayEquals(sig, SM2UtilsC132No04.rsAsn1ToPlainByteArray(der));

        byte[] changed = MSG.clone();
        changed[0] ^= 1;
        assertFalse(SM2UtilsC132No04.verifySign(ID, pub, changed, sig));
        // A different ID changes Z, so the signature no longer verifies.
        assertFalse(SM2UtilsC132No04.verifySign("other id".getBytes(), pub, MSG, sig));

        SM2Signer s = new SM2Signer();
        // BC signing needs the ID wrapped around a random source, which supplies the per-signature
        // k.
        s.init(true, new ParametersWithID(new ParametersWithRandom(bcPriv, new SecureRandom()), ID));
        s.update(MSG, 0, MSG.length);
        byte[] bcSig = s.generateSignature();
        assertTrue(SM2UtilsC132No04.verifySign(ID, pub, MSG, SM2UtilsC132No04.rsAsn1ToPlainByteArray(bcSig)));

        // a plain 32-byte key with its top bit set (no leading 00) signs as the same d
        BigInteger high = BigInteger.ONE.shiftLeft(255).add(BigInteger.TEN);
        // G times d, encoded uncompressed (65 bytes), minus the 04 tag: the 64-byte public x||y.
        byte[] highPub = Arrays.copyOfRange(X9.getG().multiply(high).normalize().getEncoded(false), 1, 65);
        // 2^255 + 10 has its top bit set, so toByteArray yields 33 bytes with a leading 00; bytes
        // 1 to 32 are the plain 32-byte key.
        byte[] highPriv = Arrays.copyOfRange(high.toByteArray(), 1, 33);
        assertTrue(SM2UtilsC132No04.verifySign(ID, highPub, MSG, SM2UtilsC132No04.sign(ID, highPriv, MSG)));
        assertTrue(SM2UtilsC132No04.verifySignHashNotZ(highPub, e(highPub), SM2UtilsC132No04.signHash(highPriv, e(highPub))));
    }

    /**
     * e = SM3(Z||M) for MSG, with Z taken from the given public key in hex.
     */
    private static byte[] e(byte[] pubXY) throws Exception {
        return PrivSignPreProccess.sm3WithPreProccessRight(MSG, Hex.toHexString(pubXY));
    }

    @Test
    void signHashAndAsn1Verify() throws Exception {
        byte[] pub = Hex.decode(kp.pubKey);
        byte[] e = PrivSignPreProccess.sm3WithPreProccessRight(MSG, kp.pubKey);   // SM3(Z||M)
        byte[] sig = SM2UtilsC132No04.signHash(Hex.decode(kp.privKey), e);
        assertTrue(SM2UtilsC132No04.verifySignHashNotZ(pub, e, sig));
        byte[] der = SM2UtilsC132No04.rsPlainByteArrayToAsn1(sig);
        assertTrue(SM2UtilsC132No04.verifySigHashnAsn1(pub, e, der));
        assertTrue(bcVerify(der, MSG));
        // One flipped bit of e must make both the plain and the DER verifier reject.
        e[0] ^= 1;
        assertFalse(SM2UtilsC132No04.verifySignHashNotZ(pub, e, sig));
        assertFalse(SM2UtilsC132No04.verifySigHashnAsn1(pub, e, der));
        // A 31-byte hash gives null rather than a signature.
        assertNull(SM2UtilsC132No04.signHash(Hex.decode(kp.privKey), new byte[31]));
    }

    @Test
    void keypairConverterKeysWorkWithBouncyCastle() throws Exception {
        KeyPair jca = SM2KeypairConverter.toKeyPair(kp);
        // The converter's hex output matches the utility's exactly, letter case included.
        assertEquals(kp.pubKey, SM2KeypairConverter.toHexPublicKey((ECPublicKey) jca.getPublic()));
        // No ID is set, yet bcVerify with ID accepts the result, so the provider's default ID
        // equals ID.
        Signature s = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        s.initSign(jca.getPrivate());
        s.update(MSG);
        byte[] der = s.sign();
        assertTrue(bcVerify(der, MSG));
        assertTrue(SM2UtilsC132No04.verifySign(ID, Hex.decode(kp.pubKey), MSG, SM2UtilsC132No04.rsAsn1ToPlainByteArray(der)));
    }
}
