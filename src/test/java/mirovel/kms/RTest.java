/*
 * Exercises R on the software card. deployAndStart deploys and starts the card once and wraps two
 * business keys with known values, and every test then shares that single R. Most checks recompute
 * the card's answer in software from the plain key hex with SM4Util, SM4GCM, HMac,
 * MirovelFPEff1Sm4 and SM2UtilsC132No04, then corrupt a byte or pass bad input and compare error
 * codes through the code helper. close runs after all tests and confirms that a closed R refuses
 * further calls.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.asn1.EnvelopedSM2Key;
import com.sec.xincipher.simkey.kms.asn1.SymmetricCiphertext;
import com.sec.xincipher.simkey.kms.asn1.gmt0009.SM2Cipher;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;
import com.sec.xincipher.simkey.kms.kmssdf.KMSKeyInfo;
import com.sec.xincipher.simkey.kms.kmssdf.KMSSDF;
import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import tech.mirovel.dove.bc.BCProviderUtil;
import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.hmac.HMac;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.security.sm4.SM4GCM;
import tech.mirovel.dove.security.sm4.SM4Util;
import tech.mirovel.fpe.facade.MirovelFPEff1Sm4;
import tech.mirovel.pkcs.gmt0009.SM2Signature;

import static org.junit.jupiter.api.Assertions.*;

/**
 * R on the software card: one R for the class (CardState and SdfHolder are process-wide).
 */
class RTest {
    static final String KEY_HEX = "0123456789ABCDEFFEDCBA9876543210";
    static final String HMAC_KEY_HEX = "11223344556677881122334455667788";
    static final byte[] IV = HexStringConvert.parseHexStr2Byte("000102030405060708090A0B0C0D0E0F");
    static R r;
    static KMSSDF.InitDeployedResult deployed;
    static String bizKey;
    static String hmacKey;

    @BeforeAll
    static void deployAndStart() throws Exception {
        r = new R();
        // Deployment returns the encrypted master key and passwords that initWhenStartup needs;
        // deployStartupDeviceInfo reuses the same result.
        deployed = r.initWhenDeployed("00112233445566778899AABBCCDDEEFF", "管理员的口令", "key-pwd");
        r.initWhenStartup(deployed);
        // Both business keys are wrapped from known plaintext, so tests can recompute card results
        // from KEY_HEX and HMAC_KEY_HEX.
        bizKey = r.encBizKey(2, HexStringConvert.parseHexStr2Byte(KEY_HEX));
        hmacKey = r.encBizKey(3, HexStringConvert.parseHexStr2Byte(HMAC_KEY_HEX));
    }

    @AfterAll
    static void close() throws Exception {
        r.close();
        // This check runs last so that no test runs against a closed R.
        assertThrows(KMSException.class, () -> r.genRandom(8));
    }

    /**
     * Returns the code of the KMSException the call must throw, for comparison with ErrorCodes
     * values.
     */
    static int code(Executable e) {
        return assertThrows(KMSException.class, e).getCode();
    }

    @Test
    void deployStartupDeviceInfo() throws Exception {
        assertNotNull(r.getDeviceInfo().IssuerName);
        // a key that is not under internal key 1 is not taken as the master key
        KMSSDF.InitDeployedResult wrong = new KMSSDF.InitDeployedResult();
        wrong.encAdminPwd = deployed.encAdminPwd;
        wrong.encprivUsagePwd = deployed.encprivUsagePwd;
        wrong.encMasterKey = bizKey;
        assertThrows(KMSException.class, () -> r.initWhenStartup(wrong));
        // The failed startup leaves CardState holding the master key from the real deployment.
        assertEquals(deployed.encMasterKey, CardState.getInstance().getEncMasterKey());
    }

    @Test
    void bizKeys() throws Exception {
        // A first argument of 1 is outside the range encBizKey accepts.
        assertEquals(ErrorCodes.BIZ_ISK_RANGE_ERROR.getCode(), code(() -> r.encBizKey(1, new byte[16])));
        byte[] data = "sixteen byte msg".getBytes(StandardCharsets.UTF_8);
        // Keys generated from the same factor must encrypt identically, and a different factor
        // must give a different key; the message is exactly 16 bytes, one SM4 block.
        String k1 = r.genBizKey(2, "factor-1".getBytes(StandardCharsets.UTF_8));
        String k2 = r.genBizKey(2, "factor-1".getBytes(StandardCharsets.UTF_8));
        String k3 = r.genBizKey(2, "factor-2".getBytes(StandardCharsets.UTF_8));
        byte[] c1 = r.encryptBytesOrig(2, k1, data, IV, false, 1025);
        assertArrayEquals(c1, r.encryptBytesOrig(2, k2, data, IV, false, 1025));
        assertFalse(Arrays.equals(c1, r.encryptBytesOrig(2, k3, data, IV, false, 1025)));
    }

    @Test
    void userKeys() throws Exception {
        KMSKeyInfo info = new KMSKeyInfo();
        info.keyId = "0A0B";
        String encUserKey = r.genUserkey(2, bizKey, info);
        // The wrapped user key is a Base64 SymmetricCiphertext whose ciphertext is the user key
        // under the business key in ECB, recovered here directly from KEY_HEX.
        SymmetricCiphertext sc = SymmetricCiphertext.getInstance(Base64NoCR.decode(encUserKey));
        byte[] userKey = SM4Util.decryptData_ECB(sc.getCiphertext(), KEY_HEX, false);

        SM2UtilsC132No04.SM2Keypair kp = SM2UtilsC132No04.generateKeyPair();
        byte[] priv = HexStringConvert.parseHexStr2Byte(kp.privKey);
        byte[] pub = HexStringConvert.parseHexStr2Byte(kp.pubKey);
        // exchangeUserkey rewraps the user key for an SM2 public key, so the matching private key
        // must yield the same bytes.
        String exchanged = r.exchangeUserkey(2, bizKey, pub, encUserKey);
        assertArrayEquals(userKey, SM2UtilsC132No04.decrypt(priv, Base64NoCR.decode(exchanged)));

        // Refreshing moves the user key from business key 2 to 3; exchanging under key 3
        // afterwards must still reveal the original user key.
        String refreshed = r.refreshUserkey(2, bizKey, encUserKey, 3, hmacKey, null);
        String exchanged2 = r.exchangeUserkey(3, hmacKey, pub, refreshed);
        assertArrayEquals(userKey, SM2UtilsC132No04.decrypt(priv, Base64NoCR.decode(exchanged2)));
    }

    @Test
    void bytesAsSoftware() throws Exception {
        byte[] data = "card and software agree".getBytes(StandardCharsets.UTF_8);
        // sgdId 1026 must match SM4Util CBC exactly; the IV is cloned so the shared IV reaches
        // later calls unchanged even if SM4Util writes into it.
        byte[] cbc = r.encryptBytesOrig(2, bizKey, data, IV, true, 1026);
        assertArrayEquals(SM4Util.encryptData_CBC(data, KEY_HEX, true, IV.clone()), cbc);
        assertArrayEquals(data, r.decryptBytesOrig(2, bizKey, cbc, IV, true, 1026));

        KMSKeyInfo info = new KMSKeyInfo();
        info.keyId = "ABCD";
        info.protectionLevel = "HSM";
        // encryptBytes wraps the same CBC ciphertext with its IV into DER, and decryptBytes reads
        // that DER back.
        byte[] der = r.encryptBytes(2, bizKey, data, IV, info);
        SymmetricCiphertext sc = SymmetricCiphertext.getInstance(der);
        assertArrayEquals(cbc, sc.getCiphertext());
        assertArrayEquals(IV, sc.getIv());
        assertArrayEquals(data, r.decryptBytes(2, bizKey, der));
        // an ECB ciphertext is read by its sgdId
        byte[] ecb = SM4Util.encryptData_ECB(data, KEY_HEX, true);
        byte[] ecbDer = SymmetricCiphertextUtil.toDer(new SymmetricCiphertext(1, 1025, true, ecb, null, null, null, null, null));
        assertArrayEquals(data, r.decryptBytes(2, bizKey, ecbDer));
        // Bytes that are not a SymmetricCiphertext DER give SYMMETRICS_CIPHER_ASN1_ERROR.
        assertEquals(ErrorCodes.SYMMETRICS_CIPHER_ASN1_ERROR.getCode(), code(() -> r.decryptBytes(2, bizKey, data)));

        String mac = r.sm3HMAC(3, hmacKey, data);
        // The card's HMAC-SM3 comes back Base64-encoded and equals the software HMAC under
        // HMAC_KEY_HEX.
        assertEquals(Base64NoCR.encodeToStr(HMac.hmacSm3(HexStringConvert.parseHexStr2Byte(HMAC_KEY_HEX), data)), mac);

        byte[] aad = "aad".getBytes(StandardCharsets.UTF_8);
        // GCM takes a 12-byte IV, here the first 12 bytes of IV.
        byte[] gcmIv = Arrays.copyOf(IV, 12);
        byte[] gcm = r.sm4GcmEncryptBytesOrig(2, bizKey, gcmIv, aad, data);
        assertArrayEquals(SM4GCM.encrypt(HexStringConvert.parseHexStr2Byte(KEY_HEX), gcmIv, aad, data), gcm);
        assertArrayEquals(data, r.sm4GcmDecryptBytesOrig(2, bizKey, gcmIv, aad, gcm));
        // Changing one byte of the GCM output must make decryption fail.
        gcm[0] ^= 1;
        assertThrows(KMSException.class, () -> r.sm4GcmDecryptBytesOrig(2, bizKey, gcmIv, aad, gcm));
    }

    @Test
    void fpeAsSoftware() throws Exception {
        List<String> alphabets = Arrays.asList(MirovelFPEff1Sm4.NUMERIC, MirovelFPEff1Sm4.UPPER_CASE);
        byte[] tweak = "tweak".getBytes(StandardCharsets.UTF_8);
        String plain = "ID 4403-0119-9001-0112X";
        String cipher = r.fpeEncrypt(2, bizKey, alphabets, tweak, plain);
        // The card's result equals the software facade's, and only characters in the digit and
        // upper-case alphabets change, which the masked comparison checks position by position.
        assertEquals(MirovelFPEff1Sm4.encrypt(HexStringConvert.parseHexStr2Byte(KEY_HEX), alphabets, tweak, plain), cipher);
        assertNotEquals(plain, cipher);
        assertEquals(plain.replaceAll("[0-9A-Z]", "#"), cipher.replaceAll("[0-9A-Z]", "#"));
        assertEquals(plain, r.fpeDecrypt(2, bizKey, alphabets, tweak, cipher));
        // An unknown alphabet name gives PARAM_ERROR, and the input 12-3 gives FPE_ENCRYPT_ERROR.
        assertEquals(ErrorCodes.PARAM_ERROR.getCode(), code(() -> r.fpeEncrypt(2, bizKey, Arrays.asList("hex"), tweak, plain)));
        assertEquals(ErrorCodes.FPE_ENCRYPT_ERROR.getCode(), code(() -> r.fpeEncrypt(2, bizKey, alphabets, tweak, "12-3")));
    }

    @Test
    void maps() throws Exception {
        LinkedHashMap<String, String> row = new LinkedHashMap<>();
        row.put("name", "张三");
        row.put("phone", "13800138000");
        // The encrypted map differs from the row, and decryptMap restores the original.
        LinkedHashMap<String, String> enc = r.encryptMap(2, bizKey, row, IV, null);
        assertNotEquals(row, enc);
        assertEquals(row, r.decryptMap(2, bizKey, enc));

        // The signed variant adds an sm3hmac entry, as its removal below shows.
        LinkedHashMap<String, String> signed = r.encryptMapWithSm3hmac(2, bizKey, 3, hmacKey, row, IV, null);
        assertEquals(row, r.decryptMapAndVerifySm3hmac(2, bizKey, 3, hmacKey, signed));
        LinkedHashMap<String, String> changed = new LinkedHashMap<>(signed);
        // Copying the encrypted name into the phone field keeps every value decryptable but breaks
        // the HMAC.
        changed.put("phone", signed.get("name"));
        assertEquals(ErrorCodes.HMAC_VALUE_NOT_MATCH.getCode(), code(() -> r.decryptMapAndVerifySm3hmac(2, bizKey, 3, hmacKey, changed)));
        // putAll restores the signed values, so removing sm3hmac is the only change left.
        changed.putAll(signed);
        changed.remove("sm3hmac");
        assertEquals(ErrorCodes.HMAC_KEY_NOT_EXISTED.getCode(), code(() -> r.decryptMapAndVerifySm3hmac(2, bizKey, 3, hmacKey, changed)));
    }

    /**
     * Builds the 64-byte x||y form from the trailing 32 bytes of each coordinate array, so each
     * array must hold at least 32 bytes.
     */
    static byte[] xy(ECCrefPublicKey pub) {
        byte[] x = pub.x, y = pub.y;
        return ByteBuffer.allocate(64).put(x, x.length - 32, 32).put(y, y.length - 32, 32).array();
    }

    @Test
    void randomAndSm2() throws Exception {
        assertFalse(Arrays.equals(r.genRandom(16), r.genRandom(16)));

        EnvelopedSM2Key key = r.genSM2Keypair();
        byte[] pub = xy(key.getPublicKey());
        // An HMAC-SM3 of fixed input serves only as a 32-byte digest to sign.
        byte[] digest = HMac.hmacSm3(new byte[16], "digest".getBytes(StandardCharsets.UTF_8));
        SM2Signature sig = r.sm2Sign(key.getEncPrivKey(), digest);
        // sm2Verify returns 0 for a valid signature and a non-zero value otherwise.
        assertEquals(0, r.sm2Verify(pub, false, digest, sig));
        digest[0] ^= 1;
        assertNotEquals(0, r.sm2Verify(pub, false, digest, sig));

        byte[] data = "to the card's key".getBytes(StandardCharsets.UTF_8);
        SM2Cipher cipher = r.sm2Encrypt(pub, false, data);
        // The cipher is re-encoded and parsed again, so the check also covers its DER form.
        assertArrayEquals(data, r.sm2Decrypt(key.getEncPrivKey(), SM2Cipher.getInstance(cipher.toASN1Primitive().getEncoded())));
    }

    @Test
    void p7() throws Exception {
        EnvelopedSM2Key key = r.genSM2Keypair();
        byte[] cert = certFor(xy(key.getPublicKey()));
        byte[] plain = "p7 content".getBytes(StandardCharsets.UTF_8);
        // The envelope is sealed with the certificate's public key and opened with the card's
        // wrapped private key; the output of p7Sign must pass p7Verify.
        byte[] envelope = r.p7EncryptBytes(plain, cert);
        assertArrayEquals(plain, r.p7DecryptBytes(key.getEncPrivKey(), envelope));
        assertEquals(0, r.p7Verify(r.p7Sign(key.getEncPrivKey(), plain, cert)));
    }

    /** A certificate carrying the card's public key, signed by a throw-away SM2 key. */
    static byte[] certFor(byte[] xy) throws Exception {
        // The card's x and y halves become a point on sm2p256v1, giving the public key the
        // certificate carries.
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        PublicKey cardKey = KeyFactory.getInstance("EC", BCProviderUtil.getBCProvider()).generatePublic(new ECPublicKeySpec(
                spec.getCurve().createPoint(new BigInteger(1, Arrays.copyOf(xy, 32)), new BigInteger(1, Arrays.copyOfRange(xy, 32, 64))), spec));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", BCProviderUtil.getBCProvider());
        kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
        X500Name name = new X500Name("CN=card");
        // Issuer and subject are the same name and the serial is 1, and the certificate is valid
        // for 86400000 ms, one day, from now.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, cardKey)
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BCProviderUtil.getBCProvider()).build(kpg.generateKeyPair().getPrivate()))
                .getEncoded();
    }

    @Test
    void otp() throws Exception {
        byte[] factor = "token-0001".getBytes(StandardCharsets.UTF_8);
        // Ks = SM4(K, factor padded with zeros to 16 bytes)
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(HexStringConvert.parseHexStr2Byte(KEY_HEX)));
        byte[] ks = new byte[16];
        // copyOf zero-pads the 10-byte factor to 16 bytes, and one SM4 block encryption under the
        // business key gives Ks.
        sm4.processBlock(Arrays.copyOf(factor, 16), 0, ks, 0);
        assertArrayEquals(ks, r.getKsForOTP(2, bizKey, factor));

        long now = 1700000000L;
        // T is the minute counter now/60 as 8 big-endian bytes: 1700000000 / 60 = 28333333.
        byte[] t = ByteBuffer.allocate(8).putLong(now / 60).array();
        String code = r.getOTP(2, bizKey, factor, t, new byte[4], "5678", 6);
        // P = (S1+S2+S3+S4 mod 2^32) mod 10^6, S = SM4(Ks, T||C||Q)
        sm4.init(true, new KeyParameter(ks));
        byte[] s = new byte[16];
        // The 16-byte block is T (8 bytes), then C (4 zero bytes), then Q (the 4 bytes of 5678).
        sm4.processBlock(ByteBuffer.allocate(16).put(t).put(new byte[4]).put("5678".getBytes(StandardCharsets.UTF_8)).array(), 0, s, 0);
        ByteBuffer w = ByteBuffer.wrap(s);
        // Java int addition wraps, and masking with 0xFFFFFFFF reads the sum as unsigned, which
        // gives exactly the sum mod 2^32.
        long od = (w.getInt() + w.getInt() + w.getInt() + w.getInt()) & 0xFFFFFFFFL;
        assertEquals(String.format("%06d", od % 1000000), code);

        // A check one 60-second period later is accepted, while 300 seconds later, five periods
        // away, is rejected.
        assertTrue(r.checkOTPCode(2, bizKey, factor, code, now + 60, 60, 1, "5678", 6));
        assertFalse(r.checkOTPCode(2, bizKey, factor, code, now + 300, 60, 1, "5678", 6));
        // Adding 1 modulo 10^6 gives a different six-digit code, which must fail even at the
        // original time.
        String other = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        assertFalse(r.checkOTPCode(2, bizKey, factor, other, now, 60, 1, "5678", 6));
    }
}
