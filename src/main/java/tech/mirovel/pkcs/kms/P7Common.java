/*
 * Holds the public-key-only halves of the P7 operations: p7Encrypt seals data for a certificate's
 * owner, and p7Verify checks a signed message using a certificate found inside it. p7Encrypt
 * produces the Enveloped layout that P7EnvelopeUtil parses. p7Verify walks the DER from
 * PKCS7Util.signP7SM2 by element position. Neither method keeps state; the only shared object is
 * the SecureRandomSingleton generator.
 */
package tech.mirovel.pkcs.kms;

import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.Certificate;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.cer.CerUtil;
import tech.mirovel.dove.security.sm2.SM2UtilsC132No04;
import tech.mirovel.dove.security.sm4.SM4Util;
import tech.mirovel.dove.util.SecureRandomSingleton;
import tech.mirovel.pkcs.gmt0009.SM2Cipher;
import tech.mirovel.pkcs.gmt0010.ContentEncryptionAlgorithmIdentifier;
import tech.mirovel.pkcs.gmt0010.EncryptedContent;
import tech.mirovel.pkcs.gmt0010.EncryptedContentInfo;
import tech.mirovel.pkcs.gmt0010.Enveloped;
import tech.mirovel.pkcs.gmt0010.EnvelopedData;
import tech.mirovel.pkcs.gmt0010.KeyEncryptionAlgorithmIdentifier;
import tech.mirovel.pkcs.gmt0010.RecipientInfo;
import tech.mirovel.pkcs.gmt0010.SignerInfo;

/**
 * 只用公钥（证书）的P7操作：数字信封的制作与签名消息的验证，软件实现和密码卡实现共用
 */
public class P7Common {
    /**
     * Identifier written as the content-encryption algorithm, carried together with the IV.
     */
    private static final String SM4_OID = "1.2.156.10197.1.104";
    /**
     * Identifier written as the recipient's key-encryption algorithm.
     */
    private static final String SM2_ENCRYPT_OID = "1.2.156.10197.1.301.3";
    /**
     * Outer content type that p7Verify requires before it reads anything else.
     */
    private static final String SM2_SIGNED_OID = "1.2.156.10197.6.1.4.2.2";

    /**
     * 制作数字信封：随机SM4密钥和IV，SM4-CBC（填充）加密原文，会话密钥用证书公钥SM2加密
     *
     * @param plain   原文
     * @param encCert 接收者的加密证书（DER）
     * @return Enveloped 的DER编码
     */
    public static byte[] p7Encrypt(byte[] plain, byte[] encCert) throws Exception {
        SecureRandom random = SecureRandomSingleton.getInstance();
        // Each call draws a fresh 16-byte SM4 key and a fresh 16-byte IV, so sealing the same
        // plaintext twice gives different envelopes.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        // innerCopyIV: CBC writes the chaining value back into the iv it is given.
        byte[] encryptData = SM4Util.encryptData_CBC(plain, HexStringConvert.parseByte2HexStr(key), true, iv, true);

        // CerUtil returns the certificate's public key as hex, which is converted back to bytes
        // for SM2 encryption.
        byte[] pubKey = HexStringConvert.parseHexStr2Byte(CerUtil.getPublicKeyHex(encCert));
        SM2Cipher encryptedKey = new SM2Cipher(SM2UtilsC132No04.encrypt(pubKey, key), false);
        Certificate cert = Certificate.getInstance(encCert);
        // The recipient is identified by the certificate's issuer and serial, so the holder of the
        // matching private key can tell the envelope is meant for them.
        RecipientInfo recipientInfo = new RecipientInfo(
                new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue())
                , new KeyEncryptionAlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_ENCRYPT_OID))
                , encryptedKey);

        // The IV placed here is what P7EnvelopeUtil later reads back for decryption.
        EncryptedContentInfo contentInfo = new EncryptedContentInfo(
                new ContentEncryptionAlgorithmIdentifier(SM4_OID, iv), new EncryptedContent(encryptData));
        // Exactly one recipient, the one P7EnvelopeUtil takes at index 0.
        EnvelopedData envelopedData = new EnvelopedData(new RecipientInfo[]{recipientInfo}, contentInfo);
        return new Enveloped(envelopedData).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /**
     * 验证带原文的SM2签名消息（PKCS7Util.signP7SM2 的格式），用消息中与签名者颁发者和序列号相符的证书，
     * 默认用户ID 1234567812345678
     *
     * @param p7 P7SM2Struct 的DER编码
     * @return 0 签名有效；-1 签名无效或消息中没有签名者的证书
     */
    public static int p7Verify(byte[] p7) throws Exception {
        // A DER parse error or a wrong outer OID throws; the return value -1 is kept for a message
        // that parses but does not verify.
        ASN1Sequence p7Seq = ASN1Sequence.getInstance(p7);
        ASN1ObjectIdentifier type = ASN1ObjectIdentifier.getInstance(p7Seq.getObjectAt(0));
        if (!SM2_SIGNED_OID.equals(type.getId())) {
            throw new IllegalArgumentException("Bad oid: " + type.getId());
        }
        // SignedData: version, digestAlgorithms, contentInfo, [0] certificates, signerInfos
        ASN1Sequence signedData = ASN1Sequence.getInstance(
                ASN1TaggedObject.getInstance(p7Seq.getObjectAt(1)).getExplicitBaseObject());
        // Element 2 must hold the signed content as an OCTET STRING; a message without embedded
        // content fails here.
        ContentInfo contentInfo = ContentInfo.getInstance(signedData.getObjectAt(2));
        byte[] plain = ASN1OctetString.getInstance(contentInfo.getContent()).getOctets();
        // signerInfos is taken as the last element so the index stays right whether or not
        // optional fields sit before it; only the first signer is checked.
        ASN1Set signerInfos = ASN1Set.getInstance(signedData.getObjectAt(signedData.size() - 1));
        SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
        IssuerAndSerialNumber signer = signerInfo.getIssuerAndSerialNumber();

        // When certificates are absent, element 3 is already the signerInfos SET rather than a
        // tagged object, so the method reports -1.
        ASN1Encodable certificates = signedData.getObjectAt(3);
        if (!(certificates instanceof ASN1TaggedObject)) {
            return -1;
        }
        // The implicitly tagged certificates field is read as a sequence, and the first
        // certificate whose issuer name and serial both equal the signer's decides the result.
        for (ASN1Encodable c : ASN1Sequence.getInstance((ASN1TaggedObject) certificates, false)) {
            Certificate cert = Certificate.getInstance(c);
            if (cert.getIssuer().equals(signer.getName())
                    && cert.getSerialNumber().equals(signer.getCertificateSerialNumber())) {
                byte[] pubKey = HexStringConvert.parseHexStr2Byte(CerUtil.getPublicKeyHex(cert.getEncoded()));
                // verifySign gets the default user ID bytes, the raw embedded plaintext and the
                // signature as returned by getRSPlain.
                boolean ok = SM2UtilsC132No04.verifySign(SM2UtilsC132No04.SM2_DEFUALT_USERID.getBytes(), pubKey,
                        plain, signerInfo.getEncryptedDigest().getRSPlain());
                return ok ? 0 : -1;
            }
        }
        // No embedded certificate matched the signer's issuer and serial.
        return -1;
    }
}
