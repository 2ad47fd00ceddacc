/*
 * Wraps an EnvelopedData in an outer SEQUENCE of a fixed content-type OID and an explicitly tagged
 * [0] holding the data. Encoding always writes SM2_ENVELOPED_OID. Parsing requires exactly two
 * elements, reads the tagged body, and then rejects any other OID.
 */
package tech.mirovel.pkcs.gmt0010;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class Enveloped implements ASN1Encodable {
    private EnvelopedData envelopedData;

    /**
     * The only content type this class writes or accepts.
     */
    public static final String SM2_ENVELOPED_OID = "1.2.156.10197.6.1.4.2.3";

    public static Enveloped getInstance(Object obj) {
        if (obj instanceof Enveloped) {
            return (Enveloped) obj;
        } else if (obj != null) {
            return new Enveloped(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    public Enveloped(EnvelopedData envelopedData) {
        this.envelopedData = envelopedData;
    }

    /**
     * The size check comes first, so a sequence of one or three elements is rejected before any
     * element is read.
     */
    private Enveloped(ASN1Sequence seq) {
        if (seq.size() != 2) {
            throw new IllegalArgumentException(
                    "Bad sequence size: " + seq.size());
        }

        Enumeration e = seq.getObjects();

        ASN1ObjectIdentifier contentType = ASN1ObjectIdentifier.getInstance(e.nextElement());
        ASN1TaggedObject tagged = DERTaggedObject.getInstance(e.nextElement());
        // The body is parsed before the OID is compared. An error while parsing it therefore
        // surfaces ahead of an OID mismatch.
        this.envelopedData = EnvelopedData.getInstance(tagged.getBaseObject());

        if (!SM2_ENVELOPED_OID.equals(contentType.getId())) {
            throw new IllegalArgumentException(
                    "Bad oid: " + contentType.getId());
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1ObjectIdentifier(SM2_ENVELOPED_OID));
        // true makes the tag explicit, so the EnvelopedData keeps its own tag inside [0].
        v.add(new DERTaggedObject(true,0,this.envelopedData));
        return new DERSequence(v);

    }

    public EnvelopedData getEnvelopedData() {
        return this.envelopedData;
    }
}
