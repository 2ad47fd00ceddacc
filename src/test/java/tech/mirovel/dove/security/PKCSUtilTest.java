/*
 * Builds a PKCS12 keystore in memory from a fresh RSA pair and a self-signed certificate from the
 * CerUtilTest helpers. It then checks that PKCSUtil reads back the same private key with the right
 * password, returns null with a wrong one, and takes the matching public key from the certificate.
 */
package tech.mirovel.dove.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;

import tech.mirovel.dove.security.cer.CerUtil;
import tech.mirovel.dove.security.cer.CerUtilTest;

class PKCSUtilTest {

    @Test
    void rsaKeysFromPfxAndCertificate() throws Exception {
        KeyPair kp = CerUtilTest.rsaKeyPair();
        byte[] cer = CerUtilTest.selfSigned(kp, "SHA256withRSA", "pfx test", false);
        KeyStore ks = KeyStore.getInstance("PKCS12");   // the JDK's own PKCS12
        // load(null, null) creates an empty keystore, which must happen before any entry is set.
        ks.load(null, null);
        ks.setKeyEntry("key", kp.getPrivate(), "secret".toCharArray(), new Certificate[]{CerUtil.parser2Cer(cer)});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        // The store password and the entry password are the same, so one password opens both.
        ks.store(pfx, "secret".toCharArray());

        RSAPrivateKey priv = PKCSUtil.loadPriKeyFromPfx(pfx.toByteArray(), "secret");
        RSAPrivateKey expected = (RSAPrivateKey) kp.getPrivate();
        assertEquals(expected.getModulus(), priv.getModulus());
        assertEquals(expected.getPrivateExponent(), priv.getPrivateExponent());
        assertNull(PKCSUtil.loadPriKeyFromPfx(pfx.toByteArray(), "wrong"));

        RSAPublicKey pub = PKCSUtil.loadubKeyFromCert(cer);
        assertEquals(kp.getPublic(), pub);
    }
}
