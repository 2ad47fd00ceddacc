/*
 * Loads RSA keys from encoded data: a private key from a PKCS#12 keystore read with the provider
 * from BCProviderUtil, and a public key from an X.509 certificate. Each method logs any failure
 * and returns null.
 */
package tech.mirovel.dove.security;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import tech.mirovel.dove.bc.BCProviderUtil;
import tech.mirovel.dove.log.CLog;

public class PKCSUtil {
    private static final String TAG = "PKCSUtil";

    public static RSAPrivateKey loadPriKeyFromPfx(byte[] pfx, String pwd) {

        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", BCProviderUtil.getBCProvider());
            InputStream keyInputStream = new ByteArrayInputStream(pfx);
            keyStore.load(keyInputStream, pwd.toCharArray());
            // Reads only the first alias and reuses the store password as the key password; an
            // empty store or a non-RSA key throws and ends in null.
            return (RSAPrivateKey) keyStore.getKey(keyStore.aliases().nextElement(),
                    pwd.toCharArray());
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * 从证书信息解析出公钥
     */
    public static RSAPublicKey loadubKeyFromCert(byte[] certData) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(certData);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
            // A certificate with a non-RSA key fails this cast and also returns null.
            return (RSAPublicKey) cert.getPublicKey();
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage(), e);
        }

        return null;
    }

}
