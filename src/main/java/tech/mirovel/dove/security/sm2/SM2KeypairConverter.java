/*
 * Converts SM2 keys between hex strings and Bouncy Castle JCA key objects. getPubkey and
 * getPrivateKey build curve parameters from the constants of a fresh SM2 instance and create keys
 * through the Bouncy Castle provider's KeyFactory. toHexPublicKey and toHexPrivateKey turn keys
 * back into hex strings. toKeyPair runs both parsers on an SM2Keypair, and
 * toAsymmetricKeyParameter carries a JCA public key over to the lightweight crypto API. Parse
 * failures surface as IllegalArgumentException.
 */
package tech.mirovel.dove.security.sm2;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import tech.mirovel.dove.bc.BCProviderUtil;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * SM2秘钥转换类
 */
public class SM2KeypairConverter {

    /**
     * A 128-character input is treated as bare x||y. Input of any other length goes to decodePoint
     * unchanged, so it must already carry its own prefix byte.
     */
    public static PublicKey getPubkey(String smPubkey) {
        try {
            SM2 sm2 = SM2.Instance();
            ECCurve curve = new ECCurve.Fp(sm2.ecc_p, sm2.ecc_a, sm2.ecc_b, null, null);
            ECNamedCurveParameterSpec ecParam = new ECNamedCurveParameterSpec("1.2.156.10197.1.301", curve, sm2.ecc_point_g,
                    sm2.ecc_n);
            String smPub = smPubkey;
            // 128 hex characters is a bare x||y of 64 bytes. The 04 prefix turns it into the
            // uncompressed encoding that decodePoint expects.
            if (smPubkey.length() == 128) smPub = "04" + smPubkey;
            // The point is decoded on the SM2 instance's curve, while the spec above uses a second
            // curve built from the same p, a and b.
            ECPoint pukPoint = sm2.ecc_curve.decodePoint(HexStringConvert.parseHexStr2Byte(smPub));
            ECPublicKeySpec pub = new ECPublicKeySpec(pukPoint, ecParam);
            KeyFactory kf = KeyFactory.getInstance("EC", BCProviderUtil.getBCProvider());
            return kf.generatePublic(pub);
        } catch (Exception e) {
            // Any exception from hex parsing, point decoding or key creation is wrapped here, so
            // callers catch a single unchecked type.
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * The 04 prefix is removed, which gives the same bare form that getPubkey accepts and prefixes
     * again.
     */
    public static String toHexPublicKey(ECPublicKey ecPublicKey) {
        ECPoint ecPoint = ecPublicKey.getQ();
        // The uncompressed encoding is 04||x||y.
        byte[] key = ecPoint.getEncoded(false);
        final String pubKeyEncoded = HexStringConvert.parseByte2HexStr(key);
        // 第一个字节是标致位
        return pubKeyEncoded.substring(2);
    }

    public static PrivateKey getPrivateKey(String smPrikey) {
        try {
            SM2 sm2 = SM2.Instance();
            ECParameterSpec ecParam = new ECParameterSpec(new ECCurve.Fp(sm2.ecc_p, sm2.ecc_a, sm2.ecc_b), sm2.ecc_point_g,
                    sm2.ecc_n);
            // The signum 1 reads the hex value as unsigned, so a leading byte of 0x80 or above
            // still gives a positive d.
            BigInteger prik = new BigInteger(1, HexStringConvert.parseHexStr2Byte(smPrikey));
            ECPrivateKeySpec priKey = new ECPrivateKeySpec(prik, ecParam);
            // Private keys come from the "ECDSA" key factory, while getPubkey uses "EC".
            KeyFactory kf = KeyFactory.getInstance("ECDSA", BCProviderUtil.getBCProvider());
            return kf.generatePrivate(priKey);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toHexPrivateKey(ECPrivateKey ecPrivateKey) {
        BigInteger bigInteger = ecPrivateKey.getD();
        // toByteArray can give 33 bytes when the top bit of d is set, or fewer than 32 for a small
        // d, so the value is written into a 32-byte target.
        final byte[] encoded = ByteUtil.copyFixedLength(bigInteger.toByteArray(), new byte[32]);
        return HexStringConvert.parseByte2HexStr(encoded);
    }

    /**
     * Each string is parsed on its own. Nothing here checks that the public key matches the
     * private key.
     */
    public static KeyPair toKeyPair(SM2UtilsC132No04.SM2Keypair sm2Keypair) {
        PublicKey publicKey = getPubkey(sm2Keypair.pubKey);
        PrivateKey privateKey = getPrivateKey(sm2Keypair.privKey);
        return new KeyPair(publicKey, privateKey);
    }
    /**
     * 获取 EC公钥的密钥和域参数
     */
    public static AsymmetricKeyParameter toAsymmetricKeyParameter(ECPublicKey publicKey) {
        ECParameterSpec parameterSpec = publicKey.getParameters();
        // Carries the key's own curve, G and n into the lightweight parameters. The cofactor is
        // not passed.
        return new ECPublicKeyParameters(publicKey.getQ(), new ECDomainParameters(parameterSpec.getCurve(), parameterSpec.getG(), parameterSpec.getN()));
    }

}
