/*
 * Models a content encryption algorithm as an OID string plus an optional IV. It converts this to
 * and from a DER SEQUENCE of an OBJECT IDENTIFIER, followed by an OCTET STRING only when an IV is
 * present. The OID keeps its fixed default unless the two-argument constructor or a parsed
 * sequence supplies another one.
 */
package tech.mirovel.pkcs.gmt0010;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class ContentEncryptionAlgorithmIdentifier implements ASN1Encodable {
    /**
     * Used only by the IV-only constructor; parsing and the two-argument constructor replace it.
     */
    private String oid = "1.2.156.10197.1.104.1.4";
    private byte[] iv;

    public static ContentEncryptionAlgorithmIdentifier getInstance(Object obj) {
        if (obj instanceof ContentEncryptionAlgorithmIdentifier) {
            return (ContentEncryptionAlgorithmIdentifier) obj;
        } else if (obj != null) {
            return new ContentEncryptionAlgorithmIdentifier(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    /**
     * Keeps the default OID. A null IV makes the encoding a sequence holding only the OID.
     */
    public ContentEncryptionAlgorithmIdentifier(byte[] xIv) {
        this.iv = xIv;
    }

    public ContentEncryptionAlgorithmIdentifier(String oid, byte[] xIv) {
        this.oid = oid;
        this.iv = xIv;
    }


    /**
     * The second element is read as the IV only when it exists, and any elements after it are
     * ignored. An empty sequence fails at the first nextElement.
     */
    private ContentEncryptionAlgorithmIdentifier(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();

        this.oid = ASN1ObjectIdentifier.getInstance(e.nextElement()).getId();
        if (e.hasMoreElements()) {
            this.iv = DEROctetString.getInstance(e.nextElement()).getOctets();
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new ASN1ObjectIdentifier(oid));
        // Leaving out a null IV writes a one-element sequence, which the parsing constructor reads
        // back with iv still null.
        if (iv != null) {
            v.add(new DEROctetString(this.iv));
        }
        return new DERSequence(v);
    }

    public String getOid() {
        return this.oid;
    }

    public byte[] getIv() {
        return this.iv;
    }
}
