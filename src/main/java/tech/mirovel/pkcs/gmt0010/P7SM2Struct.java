/*
 * Wraps a SignedData in a SEQUENCE of a fixed content-type OID and an explicit [0] tag holding the
 * signed data. The digestAlgorithms field is stored but never written, because SignedData encodes
 * its own digest algorithm set.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class P7SM2Struct  implements ASN1Encodable {
    public AlgorithmIdentifier digestAlgorithms;
    public SignedData signedData;

    public P7SM2Struct(AlgorithmIdentifier digestAlgorithms,SignedData signedData) {
        this.digestAlgorithms = digestAlgorithms;
        this.signedData = signedData;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"));
        // Explicit tagging keeps the complete SignedData SEQUENCE, tag included, inside [0].
        v.add(new DERTaggedObject(true,0,signedData));
        return new DERSequence(v);
    }
}
