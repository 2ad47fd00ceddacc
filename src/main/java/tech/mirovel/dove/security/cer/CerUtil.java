/*
 * Parses X.509 certificates and PKCS#7 certificate bundles with Bouncy Castle and pulls out public
 * keys. The three parsers hand the same bytes to one of three places: the JCA factory with the
 * Bouncy Castle provider, the Bouncy Castle factory class used directly, or the raw ASN.1
 * structure. getPublicKeyHex builds on getPublicKey, which builds on parser2Cer; when no JCA key
 * can be produced, it falls back to reading the key bits from the certificate's TBS part. printCer
 * writes a readable dump to standard output.
 */
package tech.mirovel.dove.security.cer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.Store;

import tech.mirovel.dove.bc.BCProviderUtil;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.rsa.RSAUtils;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.util.TimestampUtil;

/**
 * @desc 证书的解析、读取属性（比如：公钥）
 */
public class CerUtil {

        /**
         * @desc 将证书转化为Certificate对象。不推荐使用
         * @param cerBytes
         * @return Certificate
         */
        public static Certificate parser2Cer(byte[] cerBytes) throws CertificateException {
            // The X.509 factory is fetched with the provider object from
            // BCProviderUtil.getBCProvider(), so that provider does not need to be registered
            // first.
            ByteArrayInputStream in = new ByteArrayInputStream(cerBytes);
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509",BCProviderUtil.getBCProvider());
            return certificatefactory.generateCertificate(in);
        }

    /**
     * @desc 将证书转化为Certificate对象。不推荐使用
     * @param cerBytes 证书的二进制流
     * @return Certificate
     */
    public static Certificate parser2Cer2(byte[] cerBytes) throws CertificateException {
            ByteArrayInputStream in = new ByteArrayInputStream(cerBytes);
            // Instantiates the Bouncy Castle factory SPI directly and calls its engine method,
            // skipping the JCA lookup entirely.
            org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory certificatefactory = new org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
            return certificatefactory.engineGenerateCertificate(in);
    }

    /**
     * @desc 将证书流转化为证书对象
     * @param cerBytes
     * @return Certificate
     */
    public static org.bouncycastle.asn1.x509.Certificate parser2Cer3(byte[] cerBytes) throws CertificateException{
        // Returns Bouncy Castle's ASN.1 view of the certificate, not a
        // java.security.cert.Certificate.
        return org.bouncycastle.asn1.x509.Certificate.getInstance(cerBytes);
    }

    /**
     * @desc 获得证书公钥（可使用多种算法）
     * @param cerBytes
     * @return PublicKey
     */
    public static PublicKey getPublicKey(byte[] cerBytes) throws CertificateException{
        // Parse errors propagate as CertificateException; only the key extraction below is
        // guarded.
        Certificate certificate = parser2Cer(cerBytes);

        PublicKey publickey = null;
        try{
            // Catching Throwable also covers Errors. The null return is what getPublicKeyHex uses
            // to choose its raw-bits fallback.
            publickey= certificate.getPublicKey();
        }catch (Throwable throwable){
            //:目前而言，不支持的算法都会抛异常
            return null;
        }
        return publickey;
    }

    /**
     * @desc 从证书中获取公钥（目前只支持RSA和SM2算法）。将公钥转为16进制字符串
     * @param cerBytes
     * @return: java.lang.String
     */
    public static String getPublicKeyHex(byte[] cerBytes)throws CertificateException, IOException {
        PublicKey publickey = getPublicKey(cerBytes);

        //无法直接解析公钥时，从TBSCertificate中读取公钥数据
        if (publickey == null){
            // The certificate is parsed a second time here. The cast holds because an X.509
            // factory yields X509Certificate.
            TBSCertificate tbsCertificate = TBSCertificate.getInstance(((X509Certificate) parser2Cer(cerBytes)).getTBSCertificate());
            ASN1BitString publickeydata = tbsCertificate.getSubjectPublicKeyInfo().getPublicKeyData();
            // Takes the subject public key bit string, hex-encodes it and drops the first two hex
            // characters, which are its leading byte.
            return HexStringConvert.parseByte2HexStr(publickeydata.getBytes()).substring(2);
        }else if (publickey instanceof RSAPublicKey){
            return RSAUtils.toHexPublicKey((RSAPublicKey) publickey);
        }else if (publickey instanceof ECPublicKey){
            // ECPublicKey here is Bouncy Castle's interface, so it matches Bouncy Castle EC keys.
            // Any other key type falls through to an empty string.
            return SM2UtilsC132No04.toHexPublicKey((ECPublicKey) publickey);
        }else {
            return "";
        }
    }

    /**
     * @desc 从P7b格式的证书链二进制中，获取证书链（X509Certificate）
     * @param p7b
     * @return
     * @throws Exception
     */
    public static List<X509Certificate> getCertificates(byte[] p7b) throws Exception {
        CMSSignedData signedData = new CMSSignedData(p7b);
        Store certificatesStore = signedData.getCertificates();
        // A null selector matches every certificate in the store, so the list holds all
        // certificates of the bundle in store order, or is empty when there are none.
        Collection certificates = certificatesStore.getMatches(null);
        List<X509Certificate> l=new ArrayList<>();
        //转换成Java能识别的证书链
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (X509CertificateHolder x509CertificateHolder : (Collection<X509CertificateHolder>) certificates) {
            // setProvider returns the same converter, so setting it inside the loop repeats the
            // same choice for each holder.
            X509Certificate certificate = converter.setProvider(BCProviderUtil.getBCProvider()).getCertificate(x509CertificateHolder);
            l.add(certificate);
        }
        return l;
    }

    /**
     * @desc 打印证书数据
     * @param cerBytes 证书的二进制流
     * @return void
     */
    public static void printCer(byte[] cerBytes) {
            // Every Exception, parse failures included, is printed rather than thrown, so callers
            // get no exception back.
            try {
                InputStream in = new ByteArrayInputStream(cerBytes);
                //X.509是密钥证书管理消息格式标准
                CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509",BCProviderUtil.getBCProvider());
                X509Certificate certificate = (X509Certificate) certificatefactory .generateCertificate(in);
                System.out.println("getSerialNumber:" + certificate.getSerialNumber());
                // The hex form drops leading zeros; for example, serial 255 prints as ff.
                System.out.println("getSerialNumberHex:" + certificate.getSerialNumber().toString(16));
                System.out.println("getVersion:" + certificate.getVersion());
                System.out.println("getSigAlgName:" + certificate.getSigAlgName());
                System.out.println("getPublicKey:" + certificate.getPublicKey());
                System.out.println("getNotBefore:" + TimestampUtil.parserDateToString(certificate.getNotBefore(), "yyyy-MM-dd HH:mm:ss"));
                System.out.println("getNotAfter:" + TimestampUtil.parserDateToString(certificate.getNotAfter(), "yyyy-MM-dd HH:mm:ss"));
                System.out.println("getSubjectDN:" + certificate.getSubjectDN());
                //RSA证书
                if(certificate.getPublicKey() instanceof RSAPublicKey) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
                    System.out.println("rsaPublicKey.getPublicExponent:"+rsaPublicKey.getPublicExponent());

                    System.out.println("rsaPublicKey_getModulus:"+rsaPublicKey.getModulus());
                    System.out.println("rsaPublicKey_getModulus_hex:"+rsaPublicKey.getModulus().toString(16));
                    // A modulus whose bitLength is 2048 gives exactly 512 hex characters, since
                    // 2048 / 4 = 512.
                    System.out.println("rsaPublicKey.getModulus hex length:"+rsaPublicKey.getModulus().toString(16).length());

                    System.out.println("rsaPublicKey.getModulus bit length:"+rsaPublicKey.getModulus().bitLength());//返回最小二进制补码表示中的位数。

                    System.out.println("rsaPublicKey_getEncoded:"+HexStringConvert.parseByte2HexStr(rsaPublicKey.getEncoded()));
                    System.out.println("rsaPublicKey.getFormat:"+rsaPublicKey.getFormat());
                    System.out.println("rsaPublicKey.getAlgorithm:"+rsaPublicKey.getAlgorithm());
                }
                Set<String> criticalExtensionOIDs = certificate.getCriticalExtensionOIDs();
                // null when the certificate has no critical extension
                if (criticalExtensionOIDs != null)
                for(String oid : criticalExtensionOIDs) {
                    System.out.println("oid:" + oid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


}
