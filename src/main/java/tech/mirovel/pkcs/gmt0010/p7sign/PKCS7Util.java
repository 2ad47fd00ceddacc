/*
 * Builds an attached SM2 signed message from a signature computed elsewhere. The signer
 * certificate supplies the issuer and serial for the SignerInfo and is also embedded whole. The
 * plaintext goes in as data content, and the result is wrapped in P7SM2Struct and DER-encoded.
 * P7Common.p7Verify reads this layout back by position.
 */
package tech.mirovel.pkcs.gmt0010.p7sign;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

import tech.mirovel.pkcs.gmt0009.SM2Signature;
import tech.mirovel.pkcs.gmt0010.ContentType;
import tech.mirovel.pkcs.gmt0010.P7SM2Struct;
import tech.mirovel.pkcs.gmt0010.SignedData;
import tech.mirovel.pkcs.gmt0010.SignerInfo;

/**
 * GM/T 0010 签名数据（SignedData）的组装
 */
public class PKCS7Util {

    /**
     * 组装带原文的SM2签名消息
     *
     * @param plain    原文，以data类型放入contentInfo
     * @param rs       SM2签名 r||s，64字节
     * @param signCert 签名证书（DER），放入certificates，并给出签名者的颁发者和序列号
     * @return P7SM2Struct(SignedData) 的DER编码
     */
    public static byte[] signP7SM2(byte[] plain, byte[] rs, byte[] signCert) throws IOException {
        Certificate cert = Certificate.getInstance(signCert);
        // The issuer and serial identify the signer; p7Verify later finds the embedded certificate
        // by matching exactly these two values.
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue());
        SignerInfo signerInfo = new SignerInfo(issuerAndSerialNumber, new SM2Signature(rs));

        // The default ContentType encodes as an OID, so the cast holds; it marks the content as
        // plain data.
        ASN1ObjectIdentifier data = (ASN1ObjectIdentifier) new ContentType().toASN1Primitive();
        // Carrying the plaintext inside the message is what lets p7Verify check the signature
        // without a separate data input.
        ContentInfo contentInfo = new ContentInfo(data, new DEROctetString(plain));
        // The same SM3 identifier that SignerInfo writes as its digest algorithm is used for the
        // SignedData digest algorithm and for the outer structure.
        AlgorithmIdentifier sm3 = new AlgorithmIdentifier(new ASN1ObjectIdentifier(SignerInfo.SM3_OID), DERNull.INSTANCE);

        // The certificate is parsed a second time as X509CertificateStructure because SignedData
        // takes certificates in that type.
        SignedData signedData = new SignedData(new ASN1Integer(1), sm3, contentInfo,
                new X509CertificateStructure[]{X509CertificateStructure.getInstance(signCert)}, null, signerInfo);
        return new P7SM2Struct(sm3, signedData).toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
