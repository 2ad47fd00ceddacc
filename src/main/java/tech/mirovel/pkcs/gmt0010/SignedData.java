/*
 * Builds a signed-data structure for encoding only: the constructor sets the public fields, and
 * toASN1Primitive turns them into a DER SEQUENCE. The digest algorithm set is rebuilt from
 * SignerInfo.SM3_OID with a NULL parameter on every call, so the digestAlgorithms field never
 * reaches the output. Certificates and CRLs are re-parsed from their own encodings and wrapped in
 * implicit [0] and [1] tags. A failure in any one entry becomes an IllegalStateException.
 */
package tech.mirovel.pkcs.gmt0010;

import java.security.cert.Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * Encoded in this order: version, digest algorithm set, content info, optional [0] certificates,
 * optional [1] CRLs, and a set of signer infos.
 */
public class SignedData implements ASN1Encodable {
    /**
     * Written exactly as given; the constructor does not check it for null.
     */
    public ASN1Integer version;
    public AlgorithmIdentifier digestAlgorithms;
    public ContentInfo contentInfo;
    /**
     * Null leaves out the [0] element entirely, while an empty array still writes an empty [0].
     */
    public X509CertificateStructure[] certificates;
    /**
     * Encoded through getEncoded, the same way as the certificate list. Null leaves out the [1]
     * element.
     */
    public Certificate[] crls;
    /**
     * One SignerInfo, which encoding wraps in a single-element SET as the last field.
     */
    public SignerInfo signerInfos;

    public SignedData(ASN1Integer version
            ,AlgorithmIdentifier digestAlgorithms
            ,ContentInfo contentInfo
            ,X509CertificateStructure[] certificates
            ,Certificate[] crls
            ,SignerInfo signerInfos) {
        this.version = version;
        this.digestAlgorithms = digestAlgorithms;
        this.contentInfo = contentInfo;
        this.certificates = certificates;
        this.crls = crls;
        this.signerInfos = signerInfos;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        // digestAlgorithms
        ASN1EncodableVector v1 = new ASN1EncodableVector();
        v1.add(new ASN1ObjectIdentifier(SignerInfo.SM3_OID));
        v1.add(DERNull.INSTANCE);
        ASN1Sequence dis = new DERSequence(v1);
        // Passing the hand-built sequence through AlgorithmIdentifier.getInstance turns it into an
        // AlgorithmIdentifier before it goes into a one-element SET.
        AlgorithmIdentifier d = AlgorithmIdentifier.getInstance(dis);
        v.add(new DERSet(d));
        // contentInfo
        v.add(contentInfo.toASN1Primitive());
        if (null != certificates) {
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            // A certificate that cannot be encoded fails the whole encoding.
            try {
                for (X509CertificateStructure c : this.certificates) {
                    // The DER from getEncoded is parsed back into a sequence, so each certificate
                    // enters the list as a structure rather than as raw bytes.
                    v2.add(ASN1Sequence.getInstance(c.getEncoded()));
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            // Implicit tagging replaces the SEQUENCE tag of the certificate list with [0].
            v.add(new DERTaggedObject(false, 0, new DERSequence(v2)));
        }
        // The CRLs are written as [1], implicitly tagged. A failing entry fails the encoding in
        // the same way as for certificates.
        if (null != crls) {
            ASN1EncodableVector v3 = new ASN1EncodableVector();
            try {
                for (Certificate t : this.crls) {
                    v3.add(ASN1Sequence.getInstance(t.getEncoded()));
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            v.add(new DERTaggedObject(false, 1, new DERSequence(v3)));
        }
        v.add(new DERSet(this.signerInfos));
        return new DERSequence(v);
    }
}
