/*
 * SM2 public-key operations on the curve held by SM2.Instance(): key-pair generation, encryption
 * and decryption in a C1||C3||C2 layout, and signing and verifying over an SM3 digest. Public keys
 * travel as raw X||Y bytes without the 04 uncompressed marker, and every method that takes one
 * puts the marker back before decodePoint. sign and verifySign both hash Z (built from userId and
 * the public key) with the message, so both sides must use the same userId. Signatures are fixed
 * 64-byte r||s, and the rs* helpers convert between that form and a DER SEQUENCE of two INTEGERs.
 * getPubkey and getPrivateKey wrap the same curve parameters into JCE keys through BouncyCastle.
 */
package tech.mirovel.dove.security.sm2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.sm3.SM3Digest;

/**
 * SM2国密算法开发包
 * 生成密钥对 签名验签 公私钥加解密. 支持C132标准和No04标准
 *
 */
public class SM2UtilsC132No04 {

    /**
     * Public default for the userId argument of sign and verifySign; as ASCII these 16 characters
     * give 16 bytes.
     */
    public static final String SM2_DEFUALT_USERID = "1234567812345678";

    /**
     * Hex characters per signature half: 32 bytes times 2.
     */
    private static final int strLenOfROrS = 64;
    /**
     * Byte length of each of r and s in a plain signature, and of the SM3 digest used as C3.
     */
    private static final int RS_LEN = 32;

    /**
     * Holder for hex strings: pubKey is X||Y without the 04 marker (128 characters); privKey is d
     * as BigInteger.toByteArray gives it.
     */
    public static final class SM2Keypair {
        public String pubKey;
        public String privKey;
    }

    /**
     * 生成密钥对
     * 密钥长度 32字节
     * 公钥长度 64字节
     */
    public static SM2Keypair generateKeyPair() {
        SM2Keypair keypair = new SM2Keypair();
        SM2 sm2 = SM2.Instance();
        //公钥密钥对
        AsymmetricCipherKeyPair asymmetricCipherKeyPair = sm2.ecc_key_pair_generator.generateKeyPair();

        //获取椭圆曲线的私钥和公钥
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters) asymmetricCipherKeyPair.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters) asymmetricCipherKeyPair.getPublic();
        BigInteger privateKey = ecpriv.getD();//私钥
        ECPoint publicKey = ecpub.getQ();  //公钥

        // toByteArray is signed, so d may be 33 bytes with a leading 00 when its top bit is set,
        // or under 32 bytes when it is small.
        keypair.privKey = Util.byteToHex(privateKey.toByteArray());
        // getEncoded(false) yields 04||X||Y, 65 bytes; substring(2) drops the 04 pair of hex
        // characters so the key matches the 64-byte form that encrypt and verifySign take.
        keypair.pubKey = Util.byteToHex(publicKey.getEncoded(false)).substring(2);

        return keypair;
    }

    /**
     * 公钥加密
     * @param publicKey 公钥（不含04前缀）
     * @param data      明文
     * @return          密文
     * @throws IOException
     */
    public static byte[] encrypt(byte[] publicKey, byte[] data) throws IOException {
        // Missing input gives null rather than an exception; callers must check for null.
        if (publicKey == null || publicKey.length == 0) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        // Encrypt is given this copy and the same array is later written out as C2, so the
        // caller's data array is not passed to the cipher.
        byte[] source = new byte[data.length];
        System.arraycopy(data, 0, source, 0, data.length);

        Cipher cipher = new Cipher();
        SM2 sm2 = SM2.Instance();
        String s64 = Util.byteToHex(publicKey);
        // The 04 prefix turns 64-byte X||Y into the uncompressed encoding that decodePoint reads.
        String pubkey = "04" + s64;
        byte[] bytePubkey = Util.hexToByte(pubkey);
        ECPoint point = sm2.ecc_curve.decodePoint(bytePubkey);
        // Init_enc returns the ephemeral point C1; Encrypt and then Dofinal follow in the same
        // order that decrypt uses with Init_dec, and Dofinal fills the 32-byte C3.
        ECPoint c1 = cipher.Init_enc(sm2, point);
        cipher.Encrypt(source);
        byte c3[] = new byte[RS_LEN];
        cipher.Dofinal(c3);

        //C1 C3 C2拼装成加密字串
        log("C1 " + Util.byteToHex(c1.getEncoded(false)));
        log("C2 " + Util.byteToHex(source));
        log("C3 " + Util.byteToHex(c3));
        StringBuilder hexString = new StringBuilder();
        // C1 (65 bytes with 04), C3 (32) and C2 are joined, and substring(2) removes C1's 04, so a
        // 10-byte message gives 64 + 32 + 10 = 106 bytes of output.
        hexString.append(Util.byteToHex(c1.getEncoded(false))).append(Util.byteToHex(c3)).append(Util.byteToHex(source));
        return Util.hexToByte(hexString.toString().substring(2));
    }

    /**
     * 私钥解密
     * @param privateKey    私钥
     * @param encryptedData 密文
     * @return              明文
     * @throws IOException
     */
    public static byte[] decrypt(byte[] privateKey, byte[] encryptedData) throws IOException {
        if (privateKey == null || privateKey.length == 0) {
            return null;
        }

        if (encryptedData == null || encryptedData.length == 0) {
            return null;
        }

        //加密字节数组转换为十六进制的字符串 长度变为encryptedData.length * 2
        String data = Util.byteToHex(encryptedData);
        StringBuilder hexString = new StringBuilder();
        hexString.append("04").append(data);
        /***分解加密字串
         * （C1 = C1标志位2位 + C1实体部分128位 = 130）
         * （C3 = C3实体部分64位  = 64）
         * （C2 = 字串长度 - C1长度  - C3长度）
         */
        byte[] c1Bytes = Util.hexToByte(hexString.substring(0, 130));
        byte[] c3 = Util.hexToByte(hexString.substring(130, 130 + 64));
        byte[] c2 = Util.hexToByte(hexString.substring(130 + 64));
        SM2 sm2 = SM2.Instance();
        // Read unsigned so a key with a leading 00, as generateKeyPair may produce, gives the same
        // d.
        BigInteger userD = new BigInteger(1, privateKey);

        //通过C1实体字节来生成ECPoint
        ECPoint c1 = sm2.ecc_curve.decodePoint(c1Bytes);
        Cipher cipher = new Cipher();
        cipher.Init_dec(userD, c1);
        cipher.Decrypt(c2);
        byte[] computedC3 = new byte[RS_LEN];
        cipher.Dofinal(computedC3);
        // A recomputed C3 that differs from the stored one (wrong key or altered bytes) returns
        // null, the same result as empty input, so null does not say which case occurred.
        if (!MessageDigest.isEqual(computedC3, c3)) {
            return null;
        }

        return c2;
    }

    /**
     * 签名
     * @param userId        id 默认 1234567812345678
     * @param privateKey    私钥
     * @param sourceData    待签名数据
     * @return              签名  64 bytes
     * @throws IOException
     */
    public static byte[] sign(byte[] userId, byte[] privateKey, byte[] sourceData) throws IOException {
        if (privateKey == null || privateKey.length == 0) {
            return null;
        }

        if (sourceData == null || sourceData.length == 0) {
            return null;
        }

        SM2 sm2 = SM2.Instance();
        // Read unsigned, as decrypt does: a key with a leading 00 byte or a high first bit gives the same d.
        BigInteger userD = new BigInteger(1, privateKey);
        // 密钥
        log("userD: " + HexStringConvert.parseByte2HexStr(userD.toByteArray()));
        log("");
        // The public key is recomputed as G·d, not passed in, because Z needs it.
        ECPoint userKey = sm2.ecc_point_g.multiply(userD);
        // 计算公钥
        log("椭圆曲线点X: " + userKey.normalize().getXCoord().toBigInteger().toString(16));
        log("椭圆曲线点Y: " + userKey.normalize().getYCoord().toBigInteger().toString(16));
        log("");
        SM3Digest sm3 = new SM3Digest();
        // Z hashes userId with the public key; the signed digest is SM3(Z||M), so verifySign gives
        // true only with the same userId.
        byte[] z = sm2.sm2GetZ(userId, userKey);
        log("SM3摘要Z: " + Util.getHexString(z));
        log("");
        log("M: " + Util.getHexString(sourceData));
        log("");
        sm3.update(z, 0, z.length);
        sm3.update(sourceData, 0, sourceData.length);
        //sm3算法计算z与message的联合哈希，将该哈希值作为待签名数据，首先需要获取当前用户（即待签名者）的可辨别标识，即上面的userId
        //sm3摘要值签名
        byte[] md = new byte[32];
        sm3.doFinal(md, 0);
        log("SM3摘要值: " + Util.getHexString(md));
        log("");
        SM2Result sm2Result = new SM2Result();
        sm2.sm2Sign(md, userD, userKey, sm2Result);
        //通过以上使用椭圆曲线算法和SM3摘要算法对待签名数据进行签名，sm2Result中存储有签名中的r、s 两个参数.
        String r = HexStringConvert.parseByte2HexStr(sm2Result.r.toByteArray());
        String s = HexStringConvert.parseByte2HexStr(sm2Result.s.toByteArray());
        log("r: " + r);
        log("s: " + s);
        log("");
        StringBuilder strRAndS = new StringBuilder();
        // The hex of r can be shorter than 64 characters when leading zero bytes are dropped, so
        // it is left-padded with "0". A longer string, such as the 66 characters produced by a
        // sign byte of 00, keeps only its last 64.
        if (r.length() < strLenOfROrS) {
            for (int i = 0; i < strLenOfROrS - r.length(); i++) {
                strRAndS.append("0");
            }
            strRAndS.append(r);
        } else {
            strRAndS.append(r.substring(r.length() - strLenOfROrS));
        }
        // Same width rule for s, appended right after r.
        if (s.length() < strLenOfROrS) {
            for (int i = 0; i < strLenOfROrS - s.length(); i++) {
                strRAndS.append("0");
            }
            strRAndS.append(s);
        } else {
            strRAndS.append(s.substring(s.length() - strLenOfROrS));
        }
        // Decodes 128 hex characters into the 64-byte r||s.
        return HexStringConvert.parseHexStr2Byte(strRAndS.toString());
    }

    /**
     * 签名
     * @param privateKey    私钥
     * @param sm3Hash       摘要 长度32字节  SM3摘要值:
     * @return              签名  64 bytes
     * @throws IOException
     */
    public static byte[] signHash(byte[] privateKey, byte[] sm3Hash) throws IOException {
        if (privateKey == null || privateKey.length == 0) {
            return null;
        }

        // Exactly 32 bytes are required. The hash is signed as is, so it must already be SM3(Z||M)
        // for verifySign to accept the result.
        if (sm3Hash == null || sm3Hash.length != 32) {
            return null;
        }
        log("SM3摘要值: " + Util.getHexString(sm3Hash));
        log("");
        SM2  sm2 = SM2.Instance();
        // Unsigned read, as in sign, so the same key bytes give the same d.
        BigInteger userD = new BigInteger(1, privateKey);
        // 密钥
        log("userD: " + HexStringConvert.parseByte2HexStr(userD.toByteArray()));
        log("");
        ECPoint userKey = sm2.ecc_point_g.multiply(userD);

        SM2Result sm2Result = new SM2Result();
        sm2.sm2Sign(sm3Hash, userD, userKey, sm2Result);
        //通过以上使用椭圆曲线算法和SM3摘要算法对待签名数据进行签名，sm2Result中存储有签名中的r、s 两个参数.
        String r = HexStringConvert.parseByte2HexStr(sm2Result.r.toByteArray());
        String s = HexStringConvert.parseByte2HexStr(sm2Result.s.toByteArray());
        log("r: " + r);
        log("s: " + s);
        log("");
        StringBuilder strRAndS = new StringBuilder();
        if (r.length() < strLenOfROrS) {
            for (int i = 0; i < strLenOfROrS - r.length(); i++) {
                strRAndS.append("0");
            }
            strRAndS.append(r);
        } else {
            strRAndS.append(r.substring(r.length() - strLenOfROrS));
        }
        if (s.length() < strLenOfROrS) {
            for (int i = 0; i < strLenOfROrS - s.length(); i++) {
                strRAndS.append("0");
            }
            strRAndS.append(s);
        } else {
            strRAndS.append(s.substring(s.length() - strLenOfROrS));
        }
        return HexStringConvert.parseHexStr2Byte(strRAndS.toString());
    }

    /**
     * 公钥验签
     * @param userId        id
     * @param publicKey     公钥
     * @param sourceData    待签名数据
     * @param signData      签名
     * @return boolean
     * @throws IOException
     */
    public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) throws IOException {
        // Only the key and the data are checked; a null userId or signData is passed on as is.
        if (publicKey == null || publicKey.length == 0) {
            return false;
        }
        if (sourceData == null || sourceData.length == 0) {
            return false;
        }

        String s64 = Util.byteToHex(publicKey);
        String pubkey = "04" + s64;
        byte[] bytePubkey = Util.hexToByte(pubkey);
        SM2 sm2 = SM2.Instance();

        ECPoint point = sm2.ecc_curve.decodePoint(bytePubkey);
        SM3Digest sm3 = new SM3Digest();
        // Z must use the same userId and public key as at signing time, or the digest differs and
        // verification fails.
        byte[] z = sm2.sm2GetZ(userId, point);
        sm3.update(z, 0, z.length);
        sm3.update(sourceData, 0, sourceData.length);
        byte[] md = new byte[32];
        sm3.doFinal(md, 0);
        log("SM3摘要值: " + Util.getHexString(md));
        log("");
        //从签名串中获取r s
        String signStr = HexStringConvert.parseByte2HexStr(signData);
        // The first 64 hex characters give r and the next 64 give s. Anything beyond 128 is
        // ignored, and fewer than 128 characters make substring throw.
        BigInteger r = new BigInteger(signStr.substring(0, strLenOfROrS), 16);
        BigInteger s = new BigInteger(signStr.substring(strLenOfROrS, strLenOfROrS * 2), 16);
        SM2Result sm2Result = new SM2Result();
        sm2Result.r = r ;
        sm2Result.s = s ;
        log("r: " + sm2Result.r.toString(16));
        log("s: " + sm2Result.s.toString(16));
        log("");
        // sm2Verify stores its computed R in sm2Result; the signature is accepted only when R
        // equals the r taken from the signature.
        sm2.sm2Verify(md, point, sm2Result.r, sm2Result.s, sm2Result);

        return sm2Result.r.equals(sm2Result.R);
    }

    /**
     * VerifySM3Sign
     * @param publicKey     公钥
     * @param sm3Hash       SM3摘要
     * @param signData      签名
     * @return boolean      true/false
     * @throws IOException
     */
    public static boolean verifySignHashNotZ(byte[] publicKey, byte[] sm3Hash, byte[] signData) throws IOException {
        if (publicKey == null || publicKey.length == 0) {
            return false;
        }
        // Unlike signHash, any non-empty length is let through, and the hash is used without
        // adding Z.
        if (sm3Hash == null || sm3Hash.length == 0) {
            return false;
        }

        String s64 = Util.byteToHex(publicKey);
        String pubkey = "04" + s64;
        byte[] bytePubkey = Util.hexToByte(pubkey);
        SM2 sm2 = SM2.Instance();

        ECPoint point = sm2.ecc_curve.decodePoint(bytePubkey);
        log("SM3摘要值: " + Util.getHexString(sm3Hash));
        log("");
        //从签名串中获取r s
        String signStr = HexStringConvert.parseByte2HexStr(signData);
        BigInteger r = new BigInteger(signStr.substring(0, strLenOfROrS), 16);
        BigInteger s = new BigInteger(signStr.substring(strLenOfROrS, strLenOfROrS * 2), 16);
        SM2Result sm2Result = new SM2Result();
        sm2Result.r = r;
        sm2Result.s = s;
        log("r: " + sm2Result.r.toString(16));
        log("s: " + sm2Result.s.toString(16));
        log("");
        sm2.sm2Verify(sm3Hash, point, sm2Result.r, sm2Result.s, sm2Result);

        return sm2Result.r.equals(sm2Result.R);
    }

    /**
     * 使用ASN1格式签名验证SM3摘要
     *
     * @param publicKey    publicKey
     * @param sm3          SM3摘要
     * @param asn1SignData asn1SignData
     * @return boolean   true/false
     */
    public static boolean verifySigHashnAsn1(byte[] publicKey, byte[] sm3, byte[] asn1SignData) throws IOException {
        // Nothing here checks for null or empty arguments, so bad input surfaces as exceptions
        // from decoding.
        String s64 = Util.byteToHex(publicKey);
        String pubkey = "04" + s64;
        byte[] bytePubkey = Util.hexToByte(pubkey);
        SM2 sm2 = SM2.Instance();
        ECPoint point = sm2.ecc_curve.decodePoint(bytePubkey);
        // The digest is passed to sm2Verify as is, so it must already include Z.
        //从ASN1签名中获取r s
        ByteArrayInputStream inputStream = new ByteArrayInputStream(asn1SignData);
        ASN1InputStream asn1InputStream = new ASN1InputStream(inputStream);
        // The signature must be a DER SEQUENCE; any other object causes a ClassCastException. Only
        // the first two INTEGERs are read as r and s.
        ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
        Enumeration<?> rAndS = asn1Sequence.getObjects();
        BigInteger r = ((ASN1Integer) rAndS.nextElement()).getValue();
        BigInteger s = ((ASN1Integer) rAndS.nextElement()).getValue();
        SM2Result sm2Result = new SM2Result();
        sm2Result.r = r;
        sm2Result.s = s;
        log("r: " + sm2Result.r.toString(16));
        log("s: " + sm2Result.s.toString(16));
        log("");
        // Same acceptance rule as verifySign: the computed R must equal r.
        sm2.sm2Verify(sm3, point, sm2Result.r, sm2Result.s, sm2Result);

        return sm2Result.r.equals(sm2Result.R);
    }

    /**
     * The body is empty, so log calls have no output, although their string arguments are still
     * built.
     */
    private static void log(String str) {
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * BC方式验证签名
     * @param publicKey publicKey
     * @param source    source
     * @param sign      sign
     * @return boolean  true/false
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    private static boolean verify(PublicKey publicKey, byte[] source, byte[] sign) throws NoSuchProviderException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Asks the JCE for SM3WithSM2 from a new BouncyCastle provider instance, so no global
        // registration is needed; the result is whatever that provider's verify returns for the
        // given bytes.
        Signature signature = Signature.getInstance("SM3WithSM2", new BouncyCastleProvider());
        signature.initVerify(publicKey);
        signature.update(source);
        return signature.verify(sign);
    }

    /**
     * 由十六进制公钥生成PublicKey
     *
     */
    public static PublicKey getPubkey(String hexSMPubkey) {
        try {
            SM2 sm2 = SM2.Instance();
            // The SM2 curve parameters are wrapped in an ECParameterSpec so the ECDSA KeyFactory
            // builds a key on the SM2 curve rather than a named standard curve.
            ECCurve.Fp curve = new ECCurve.Fp(sm2.ecc_p, sm2.ecc_a, sm2.ecc_b);
            ECParameterSpec ecSpec = new ECParameterSpec(curve, sm2.ecc_point_g, sm2.ecc_n);

            /** 1、生成公钥 */
            if (hexSMPubkey.length() == 128) {
                hexSMPubkey = "04" + hexSMPubkey;
            }
            ECPoint ecPoint = sm2.ecc_curve.decodePoint(HexStringConvert.parseHexStr2Byte(hexSMPubkey));
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(ecPoint, ecSpec);
            KeyFactory kf = KeyFactory.getInstance("ECDSA", new BouncyCastleProvider());
            return kf.generatePublic(publicKeySpec);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Instance method, unlike getPubkey. It names the provider "BC", which works only if
     * BouncyCastle is registered with java.security.Security; otherwise the
     * NoSuchProviderException is caught and null is returned.
     */
    public PrivateKey getPrivateKey(String hexSMPrikey) {
        try {
            SM2 sm2 = SM2.Instance();
            ECCurve.Fp curve = new ECCurve.Fp(sm2.ecc_p, sm2.ecc_a, sm2.ecc_b);
            ECParameterSpec ecSpec = new ECParameterSpec(curve, sm2.ecc_point_g, sm2.ecc_n);
            /** 1、生成私钥 */
            BigInteger bi = new BigInteger(1, HexStringConvert.parseHexStr2Byte(hexSMPrikey));
            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bi, ecSpec);
            KeyFactory kf = KeyFactory.getInstance("ECDSA", "BC");
            return kf.generatePrivate(privateKeySpec);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * rs asn1 to plain
     *
     * @param rsDer  sm2 asn1 sign
     * @return plain r||s, 64 bytes
     */
    public static byte[] rsAsn1ToPlainByteArray(byte[] rsDer) {
        // Parses the DER SEQUENCE and widens or trims each INTEGER to 32 bytes, giving r in bytes
        // 0–31 and s in bytes 32–63.
        ASN1Sequence seq = ASN1Sequence.getInstance(rsDer);
        byte[] r = bigIntToFixexLengthBytes(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
        byte[] s = bigIntToFixexLengthBytes(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
        byte[] ps = new byte[RS_LEN * 2];
        System.arraycopy(r, 0, ps, 0, r.length);
        System.arraycopy(s, 0, ps, RS_LEN, s.length);
        return ps;
    }

    /**
     * toByteArray is signed and minimal. 32 bytes are kept as they are; 33 bytes with a leading 0
     * sign byte lose that byte; shorter arrays are right-aligned in 32 zero bytes (0x01 becomes 31
     * zeros then 01). Anything else throws.
     */
    private static byte[] bigIntToFixexLengthBytes(BigInteger rOrS) {
        // r and s are the result of mod n, so they should be less than n and have length<=32
        byte[] rs = rOrS.toByteArray();
        if (rs.length == RS_LEN) {
            return rs;
        } else if (rs.length == RS_LEN + 1 && rs[0] == 0) {
            return Arrays.copyOfRange(rs, 1, RS_LEN + 1);
        } else if (rs.length < RS_LEN) {
            byte[] tmp = new byte[RS_LEN];
            Arrays.fill(tmp, (byte) 0);
            System.arraycopy(rs, 0, tmp, RS_LEN - rs.length, rs.length);
            return tmp;
        } else {
            throw new RuntimeException("err rs: " + Hex.toHexString(rs));
        }
    }

    /**
     * rs plain convert to asn1
     *
     * @param sign sm2 plain sign
     * @return asn1 format
     */
    public static byte[] rsPlainByteArrayToAsn1(byte[] sign) {
        // Only a 64-byte r||s is accepted.
        if (sign.length != RS_LEN * 2) {
            throw new RuntimeException("err rs. ");
        }
        // Halves are read unsigned so a high first bit does not make r or s negative; ASN1Integer
        // then adds the 00 sign byte that DER needs for such values.
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sign, 0, RS_LEN));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, RS_LEN, RS_LEN * 2));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        try {
            // DER encoding gives a single canonical byte form for the SEQUENCE of r and s.
            return new DERSequence(v).getEncoded("DER");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toHexPublicKey(ECPublicKey ecPublicKey) {
        ECPoint q = ecPublicKey.getQ();
        // Drops the first two hex characters, which hold the 04 marker of the uncompressed
        // encoding, giving the 128-character form that getPubkey accepts.
        return HexStringConvert.parseByte2HexStr(q.getEncoded(false)).substring(2);
    }
}
