/*
 * Tests the GM/T 0010 PKCS#7 code against BouncyCastle in four ways. Signed messages made by
 * P7Soft are checked by P7Common and by BouncyCastle's CMS. A signature from BouncyCastle's
 * SM2Signer is wrapped and checked. A SignedData carrying a CRL entry is read back by
 * BouncyCastle's parser. An SM2/SM4 envelope is opened both by P7Soft and by BouncyCastle alone.
 * Two parties, each an SM2 key pair with a self-signed certificate, are made once before all tests
 * and shared; mallory serves only as the wrong recipient.
 */
package tech.mirovel.pkcs.kms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.mirovel.pkcs.gmt0010.EncryptedContentInfo;
import tech.mirovel.pkcs.gmt0010.Enveloped;
import tech.mirovel.pkcs.gmt0010.RecipientInfo;
import tech.mirovel.pkcs.gmt0010.SignedData;
import tech.mirovel.pkcs.gmt0010.SignerInfo;
import tech.mirovel.pkcs.gmt0009.SM2Signature;
import tech.mirovel.pkcs.gmt0010.p7sign.PKCS7Util;

class P7Test {
    /**
     * This provider instance is passed to each JCA lookup and builder here, so it never has to be
     * registered with Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * The text mixes ASCII and multi-byte UTF-8, so content is compared as raw bytes.
     */
    private static final byte[] PLAIN = "GM/T 0010 原文 signed and enveloped".getBytes(StandardCharsets.UTF_8);
    private static Party alice, mallory;

    /** An SM2 key pair and a self-signed SM3withSM2 certificate for it, made with BouncyCastle. */
    private static final class Party {
        final KeyPair kp;
        final byte[] cert;
        /** d as SM2UtilsC132No04 reads it (two's complement). */
        final byte[] priv;

        Party(String cn) throws Exception {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            // sm2p256v1 is the SM2 curve. Because the BC provider generates the key, it is a
            // BCECPrivateKey, which the cast below relies on.
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
            kp = g.generateKeyPair();
            X500Name name = new X500Name("CN=" + cn + ",O=Test");
            long now = System.currentTimeMillis();
            // The serial is the current time in ms. Validity runs from a minute before to an hour
            // after now, so the certificate is valid while the tests run. Issuer and subject are
            // the same name.
            cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                    new Date(now + 3600000), name, kp.getPublic())
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(kp.getPrivate())).getEncoded();
            // toByteArray gives the minimal two's-complement form. d can therefore be 33 bytes
            // with a leading zero when its top bit is set, or fewer than 32 bytes when it is
            // small.
            priv = ((BCECPrivateKey) kp.getPrivate()).getD().toByteArray();
        }
    }

    @BeforeAll
    static void parties() throws Exception {
        alice = new Party("alice");
        mallory = new Party("mallory");
    }

    @Test
    void softSignVerifiesAndTamperingFails() throws Exception {
        byte[] p7 = P7Soft.p7sign(alice.priv, PLAIN, alice.cert);
        // p7Verify returns 0 for a valid message; any other value means failure.
        assertEquals(0, P7Common.p7Verify(p7));

        // BouncyCastle's CMS reads the same message and checks the signature on its own.
        CMSSignedData cms = new CMSSignedData(ContentInfo.getInstance(p7));
        assertArrayEquals(PLAIN, (byte[]) cms.getSignedContent().getContent());
        SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
        // The lambda names every digest and encryption pair SM3WITHSM2, so BouncyCastle checks
        // with SM2 over SM3 whatever identifiers the signer info carries.
        assertTrue(si.verify(new SignerInformationVerifier((digestAlg, encAlg) -> "SM3WITHSM2",
                new DefaultSignatureAlgorithmIdentifierFinder(),
                new JcaContentVerifierProviderBuilder().setProvider(BC).build(new X509CertificateHolder(alice.cert)),
                new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())));

        // And a signature BouncyCastle's SM2Signer makes (default user id) is accepted.
        SM2Signer bcSigner = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // ParametersWithRandom without a SecureRandom lets the signer use its default source.
        // PlainDSAEncoding outputs r and s as two fixed-length halves, the raw form passed to
        // signP7SM2.
        bcSigner.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(alice.kp.getPrivate())));
        bcSigner.update(PLAIN, 0, PLAIN.length);
        assertEquals(0, P7Common.p7Verify(PKCS7Util.signP7SM2(PLAIN, bcSigner.generateSignature(), alice.cert)));

        byte[] changed = p7.clone();
        changed[p7.length - 1] ^= 1; // the last byte of s
        // Any nonzero code passes; the test does not pin which error is reported.
        assertNotEquals(0, P7Common.p7Verify(changed));
    }

    /** CRLs are the [1] field, so a standard reader still finds the signer infos after them. */
    @Test
    void signedDataCrlsReadBackAsTheirField() throws Exception {
        Certificate c = Certificate.getInstance(alice.cert);
        // The signature is 64 zero bytes, because this test checks only the encoding and never
        // verifies it.
        SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber().getValue()), new SM2Signature(new byte[64]));
        // Alice's certificate is used as the single CRL entry. The test only counts what comes
        // back in the CRLs field, so any encoded object serves.
        java.security.cert.Certificate crl = CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(alice.cert));
        SignedData sd = new SignedData(new ASN1Integer(1), null, new org.bouncycastle.asn1.pkcs.ContentInfo(PKCSObjectIdentifiers.data, null),
                null, new java.security.cert.Certificate[]{crl}, si);
        // Encodes to DER and parses with BouncyCastle's own SignedData. The CRLs must come back as
        // one entry, and the one signer info must still be found after them.
        org.bouncycastle.asn1.cms.SignedData read = org.bouncycastle.asn1.cms.SignedData.getInstance(sd.toASN1Primitive().getEncoded());
        assertEquals(1, read.getCRLs().size());
        assertEquals(1, read.getSignerInfos().size());
    }

    @Test
    void envelopeOpensWithTheRecipientKeyOnly() throws Exception {
        // Encrypting needs only the recipient's certificate; opening needs the matching private
        // key.
        byte[] p7 = P7Common.p7Encrypt(PLAIN, alice.cert);
        assertArrayEquals(PLAIN, P7Soft.p7Decrypt(alice.priv, p7));
        // Any exception passes; the test does not pin where decryption with the wrong key fails.
        assertThrows(Exception.class, () -> P7Soft.p7Decrypt(mallory.priv, p7));

        // It parses back through the gmt0010 classes, encodes the same, and opens with BouncyCastle alone.
        Enveloped env = Enveloped.getInstance(p7);
        // Re-encoding the parsed envelope must give exactly the same bytes, so parsing and
        // encoding agree field for field.
        assertArrayEquals(p7, env.toASN1Primitive().getEncoded());
        RecipientInfo ri = env.getEnvelopedData().getRecipientInfos()[0];
        EncryptedContentInfo eci = env.getEnvelopedData().getEncryptedContentInfo();

        // In C1C3C2 mode the engine expects the uncompressed C1 point, then C3, then C2, and the
        // wrapped key is passed to it whole.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, ECUtil.generatePrivateKeyParameter(alice.kp.getPrivate()));
        byte[] wrapped = ri.getEncryptedKey().getCipherC132With04();
        byte[] key = sm2.processBlock(wrapped, 0, wrapped.length);
        // SM4 in CBC mode with PKCS#7 padding. The IV comes from the content-encryption algorithm
        // parameters, and the key is the one the SM2 step just unwrapped.
        Cipher sm4 = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
        sm4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"),
                new IvParameterSpec(eci.getContentEncryptionAlgorithmIdentifier().getIv()));
        assertArrayEquals(PLAIN, sm4.doFinal(eci.getEncryptedContent().getEncryptedContent()));
    }
}
