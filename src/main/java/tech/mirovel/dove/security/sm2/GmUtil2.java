/*
 * Wraps the Bouncy Castle JCA for SM2 on the sm2p256v1 curve. It signs and verifies with
 * SM3withSM2, and it verifies with SHA256withSM2 and SHA256withECDSA. It also converts signatures
 * between DER-encoded (r, s) and a fixed 64-byte r||s form, and builds keys from raw values, from
 * a generator or from an X.509 file. Static initializers load the curve and register the BC
 * provider, if it is missing, before any method runs. The plain-format sign and verify methods
 * pass through the ASN.1 methods, converting with rsAsn1ToPlainByteArray and
 * rsPlainByteArrayToAsn1. Checked exceptions are rethrown as RuntimeException.
 */
package tech.mirovel.dove.security.sm2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import tech.mirovel.dove.bc.BCProviderUtil;

/**
 * sm2工具类
 * 默认使用sm2p256v1
 */
public class GmUtil2 {

    public static final String CURVES_NAME = "sm2p256v1";
    /**
     * Named-curve parameters; ecParameterSpec is rebuilt from their curve, G and N, and is used
     * for key generation and for every key built from raw values.
     */
    private static final X9ECParameters x9ECParameters;
    private static final ECParameterSpec ecParameterSpec;

    static {
        x9ECParameters = GMNamedCurves.getByName(CURVES_NAME);
        ecParameterSpec = new ECParameterSpec(x9ECParameters.getCurve(),
                x9ECParameters.getG(), x9ECParameters.getN());
    }

    /**
     * 默认id
     */
    public static final String SIGN_ID = "1234567812345678";
    /**
     * Width of r and of s in the plain format, so a plain signature is always RS_LEN * 2 = 64
     * bytes.
     */
    private static final int RS_LEN = 32;
    static {
        // Adds the provider only when none with that name is registered; the getInstance calls
        // that name the provider as a string depend on this registration.
        if (Security.getProvider(BCProviderUtil.getBCProviderName()) == null) {
            Security.addProvider(BCProviderUtil.getBCProvider());
        }
    }

    /**
     * Produces the 64-byte r||s form by converting the DER SEQUENCE that signSm3WithSm2Asn1Rs
     * returns.
     */
    public static byte[] signSm3WithSm2(byte[] msg, byte[] id, PrivateKey sm2PrivateKey) {
        return rsAsn1ToPlainByteArray(signSm3WithSm2Asn1Rs(msg, id, sm2PrivateKey));
    }

    /**
     * sm3withsm2 签名
     * @param msg 消息体
     * @param id  id
     * @param sm2PrivateKey sm2私钥
     * @return asn1格式的签名
     */
    public static byte[] signSm3WithSm2Asn1Rs(byte[] msg, byte[] id, PrivateKey sm2PrivateKey) {
        try {
            // The id is mixed into the SM2 message hash, so the signer and the verifier must pass
            // the same id bytes or verification fails.
            SM2ParameterSpec sm2ParameterSpec = new SM2ParameterSpec(id);
            Signature sig = Signature.getInstance("SM3withSM2", BCProviderUtil.getBCProviderName());
            sig.setParameter(sm2ParameterSpec);
            // A fresh SecureRandom supplies the random value for each signature, so signing the
            // same message twice gives different signatures.
            sig.initSign(sm2PrivateKey, new SecureRandom());
            sig.update(msg, 0, msg.length);
            return sig.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * sm3withsm2 验证签名
     * @param msg 消息体
     * @param id  id
     * @param sign 签名rs
     * @param sm2PublicKey sm2公钥
     * @return true 验证成功,false 验证失败
     */
    public static boolean verifySm3WithSm2(byte[] msg, byte[] id, byte[] sign, PublicKey sm2PublicKey) {
        // Accepts only the 64-byte plain form; rsPlainByteArrayToAsn1 throws for any other length
        // before any verification starts.
        return verifySm3WithSm2Asn1Rs(msg, id, rsPlainByteArrayToAsn1(sign), sm2PublicKey);
    }

    /**
     * A signature that does not match returns false, while exceptions from the provider are
     * rethrown as RuntimeException and not reported as false.
     */
    public static boolean verifySm3WithSm2Asn1Rs(byte[] msg, byte[] id, byte[] rsDer, PublicKey sm2PublicKey) {
        try {
            SM2ParameterSpec sm2ParameterSpec = new SM2ParameterSpec(id);
            Signature sig = Signature.getInstance("SM3withSM2", BCProviderUtil.getBCProviderName());
            sig.setParameter(sm2ParameterSpec);
            sig.initVerify(sm2PublicKey);
            sig.update(msg, 0, msg.length);
            return sig.verify(rsDer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * sha256withsm2 验证签名
     * 使用SIGN_ID 作为id
     * @param msg 消息体
     * @param sign 签名asn1_rs
     * @param sm2PublicKey sm2公钥
     * @return true 验证成功,false 验证失败
     */
    public static boolean verifySha256WithSm2Asn1Rs(byte[] msg, byte[] sign, PublicKey sm2PublicKey) {
        try {
            Signature sig = Signature.getInstance("SHA256withSM2", BCProviderUtil.getBCProviderName());
            // The id is fixed to the bytes of SIGN_ID from String.getBytes() with the default
            // charset, so a signer must have used those same bytes.
            sig.setParameter(new SM2ParameterSpec(SIGN_ID.getBytes()));
            sig.initVerify(sm2PublicKey);
            sig.update(msg, 0, msg.length);
            return sig.verify(sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * sha256withECDSA 验证签名
     * @param msg 消息体
     * @param sign 签名asn1_rs
     * @param secp256k1PublicKey EC公钥
     * @return true 验证成功,false 验证失败
     */
    public static boolean verifySha256WithECDSAAsn1Rs(byte[] msg, byte[] sign, PublicKey secp256k1PublicKey) {
        try {
            // No SM2ParameterSpec is set, because plain ECDSA takes no user id; the curve comes
            // from the key that is passed in.
            Signature sig = Signature.getInstance("SHA256withECDSA", BCProviderUtil.getBCProviderName());
            sig.initVerify(secp256k1PublicKey);
            sig.update(msg, 0, msg.length);
            return sig.verify(sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * BigInteger.toByteArray gives minimal two's-complement bytes, so a value with its top bit set
     * has a leading zero byte that is dropped (33 to 32 bytes), and a shorter value is left-padded
     * with zeros; a 31-byte value is copied to offset 1 of the result.
     */
    private static byte[] bigIntToFixexLengthBytes(BigInteger rOrS) {
        // for sm2p256v1, n is 00fffffffeffffffffffffffffffffffff7203df6b21c6052b53bbf40939d54123,
        // r and s are the result of mod n, so they should be less than n and have length<=32
        byte[] rs = rOrS.toByteArray();
        if (rs.length == RS_LEN) {
            return rs;
        } else if (rs.length == RS_LEN + 1 && rs[0] == 0) {
            return Arrays.copyOfRange(rs, 1, RS_LEN + 1);
        } else if (rs.length < RS_LEN) {
            byte[] result = new byte[RS_LEN];
            Arrays.fill(result, (byte) 0);
            System.arraycopy(rs, 0, result, RS_LEN - rs.length, rs.length);
            return result;
        } else {
            // Reached for a 33-byte array whose first byte is not zero, or for any longer array,
            // meaning the value does not fit in 32 bytes.
            throw new RuntimeException("err rs: " + Hex.toHexString(rs));
        }
    }

    /**
     * 将asn1编码的rs 转化为plain byte array格式。
     * @param asn1Encoding
     *            rs 的asn1编码
     * @return  64byte长度的plain byte array格式的签名
     */
    public static byte[] rsAsn1ToPlainByteArray(byte[] asn1Encoding) {
        // Reads only the first two elements of the SEQUENCE as the INTEGERs r and s, so any later
        // elements are ignored.
        ASN1Sequence seq = ASN1Sequence.getInstance(asn1Encoding);
        BigInteger r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        BigInteger s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        byte[] rBytes = bigIntToFixexLengthBytes(r);
        byte[] sBytes = bigIntToFixexLengthBytes(s);
        // r fills bytes 0 to 31 and s fills bytes 32 to 63, each already padded to RS_LEN.
        byte[] result = new byte[RS_LEN * 2];
        System.arraycopy(rBytes, 0, result, 0, rBytes.length);
        System.arraycopy(sBytes, 0, result, RS_LEN, sBytes.length);
        return result;
    }

    /**
     * 将plain byte array 格式的签名，转化为asn1格式
     * @param sign 64 byte的plain格式签名
     * @return asn1格式的签名
     */
    public static byte[] rsPlainByteArrayToAsn1(byte[] sign) {
        if (sign.length != RS_LEN * 2) {
            throw new RuntimeException("err rs. ");
        }
        // Both halves are read with signum 1, so a high first bit does not make r or s negative;
        // ASN1Integer adds any sign byte that DER needs.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sign, 0, RS_LEN));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, RS_LEN, RS_LEN * 2));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            // The IOException that getEncoded declares is wrapped in an unchecked exception, like
            // the other failures in this class.
            return new DERSequence(v).getEncoded("DER");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            // Passes the Provider object itself rather than its name, and initializes the EC
            // generator with the sm2p256v1 spec so that the pair lies on that curve.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", BCProviderUtil.getBCProvider());
            keyPairGenerator.initialize(ecParameterSpec, new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the scalar d in a Bouncy Castle private key bound to the sm2p256v1 spec; no random
     * source is involved.
     */
    public static ECPrivateKey getPrivatekeyFromD(BigInteger d) {
        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        return new BCECPrivateKey("EC", ecPrivateKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    public static ECPublicKey getPublickeyFromXY(BigInteger x, BigInteger y) {
        // Builds the public point from affine x and y on the sm2p256v1 curve and wraps it with the
        // same spec as the private keys.
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(x9ECParameters.getCurve().createPoint(x, y), ecParameterSpec);
        return new BCECPublicKey("EC", publicKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    public static ECPoint getPublickeyFromPrivatekey(ECPrivateKey ecPrivateKey) {
        // Computes Q = d * G with d taken from getS(); the result is a raw ECPoint, not a
        // PublicKey.
        return ecParameterSpec.getG().multiply(ecPrivateKey.getS());
    }

    public static PublicKey getPublickeyFromX509File(File file) {
        // Try-with-resources closes the stream on success and on failure; only the certificate's
        // public key is returned, and its dates and issuer are not checked.
        try (FileInputStream in = new FileInputStream(file)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", BCProviderUtil.getBCProvider());
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            return x509Certificate.getPublicKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
