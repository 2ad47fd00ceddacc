package com.sec.xincipher.simkey.sdf;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import tech.mirovel.dove.exception.SDFEncryptionException;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The card's SM2 structures through SDFEntitySetterUtil, against BouncyCastle's SM2 with a key
 * pair the test makes.
 */
class SDFEntitySetterUtilTest {
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SDF CARD = new SDF();
    private static final byte[] PLAIN = "a key the card wraps for someone".getBytes(StandardCharsets.UTF_8);

    private static AsymmetricCipherKeyPair keyPair() {
        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
        return g.generateKeyPair();
    }

    private static byte[] xy(AsymmetricCipherKeyPair kp) {
        byte[] p = ((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false);
        return Arrays.copyOfRange(p, 1, 65);
    }

    private static <T> T onCard(SDFOneTimeOperation<T> op) throws SDFEncryptionException {
        return op.invoke(CARD);
    }

    @Test
    void cardCiphertextToAPublicKeyDecryptsUnderItsPrivateKey() throws Exception {
        AsymmetricCipherKeyPair kp = keyPair();
        ECCrefPublicKey pub = new ECCrefPublicKey();
        SDFEntitySetterUtil.setEccPublicKeyBlob(pub, Hex.toHexString(xy(kp)));
        byte[] blob = onCard(new SDFOneTimeOperation<byte[]>() {
            @Override
            protected byte[] onInvoke(long session) throws SDFEncryptionException {
                ECCCipher cipher = new ECCCipher();
                int rc = CARD.SDF_ExternalEncrypt_ECC(session, 0x20800L, pub, PLAIN, PLAIN.length, cipher);
                if (rc != 0) {
                    throw new SDFEncryptionException(rc, "SDF_ExternalEncrypt_ECC");
                }
                return SDFEntitySetterUtil.getEccCipherBlob2Bytes(cipher);
            }
        });
        assertEquals(96 + PLAIN.length, blob.length);
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) kp.getPrivate()).getD());
        assertArrayEquals(PLAIN, SM2UtilsC132No04.decrypt(d, blob));
    }

    /**
     * A private key wrapped (SM4-ECB) under an imported key, as AISEC_Gen_SM2_Keypair gives it: the
     * card decrypts BouncyCastle's ciphertext, and its signature of SM3(Z||M) verifies with SM2Signer.
     */
    @Test
    void cardDecryptsAndSignsLikeBouncyCastle() throws Exception {
        AsymmetricCipherKeyPair kp = keyPair();
        BigInteger d = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
        byte[] wrapKey = Hex.decode("00112233445566778899AABBCCDDEEFF");
        byte[] encD = BigIntegers.asUnsignedByteArray(32, d);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(wrapKey));
        sm4.processBlock(encD, 0, encD, 0);
        sm4.processBlock(encD, 16, encD, 16);

        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(kp.getPublic(), new SecureRandom()));
        byte[] c = engine.processBlock(PLAIN, 0, PLAIN.length);
        ECCCipher cipher = SDFEntitySetterUtil.getBytes2EccCipherBlob(Arrays.copyOfRange(c, 1, c.length));

        // e = SM3(Z || M), Z for the default user id, as SM2Signer computes it
        SM3Digest z = new SM3Digest();
        z.update(Hex.decode("0080" + Hex.toHexString("1234567812345678".getBytes(StandardCharsets.US_ASCII))), 0, 18);
        for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger()}) {
            z.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
        }
        z.update(xy(kp), 0, 64);
        byte[] e = new byte[32];
        z.doFinal(e, 0);
        z.update(e, 0, 32);
        z.update(PLAIN, 0, PLAIN.length);
        z.doFinal(e, 0);

        byte[] rs = onCard(new SDFOneTimeOperation<byte[]>() {
            @Override
            protected byte[] onInvoke(long session) throws SDFEncryptionException {
                MyLong key = new MyLong();
                assertEquals(0, CARD.SDF_ImportKey(session, wrapKey, 16, key));
                byte[] plain = new byte[cipher.C.length];
                MyLong plainLen = new MyLong(plain.length);
                assertEquals(0, CARD.AISEC_SM2_Decrypt(session, key.value, encD, cipher, plain, plainLen));
                assertArrayEquals(PLAIN, plain);
                cipher.M[0] ^= 1;
                assertEquals(SDF.SDR_SKOPERR, CARD.AISEC_SM2_Decrypt(session, key.value, encD, cipher, plain, plainLen));

                ECCSignature sig = new ECCSignature();
                assertEquals(0, CARD.AISEC_SM2_Sign(session, key.value, encD, e, sig));
                return SDFEntitySetterUtil.getECCSignature2BytesNo04(sig);
            }
        });
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, kp.getPublic());
        signer.update(PLAIN, 0, PLAIN.length);
        assertTrue(signer.verifySignature(rs));
    }
}
