/*
 * Wraps encrypted bytes as an implicitly tagged [0] OCTET STRING, the element EncryptedContentInfo
 * places third in its sequence. getInstance reads a tagged object back and takes the octets from
 * its base object. The byte[] constructor stores the caller's array without copying.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

public class EncryptedContent implements ASN1Encodable {
    private byte[] encryptedContent;

    public static EncryptedContent getInstance(Object o) {
        if (o instanceof EncryptedContent) {
            return (EncryptedContent) o;
        } else if (o != null) {
            return new EncryptedContent(DERTaggedObject.getInstance(o));
        }
        return null;
    }

    public EncryptedContent(byte[] s) {
        this.encryptedContent = s;
    }

    /**
     * Takes the base object as an OCTET STRING, which matches the implicit [0] that
     * toASN1Primitive writes.
     */
    private EncryptedContent(ASN1TaggedObject tagged) {
        ASN1OctetString s = ASN1OctetString.getInstance(tagged.getBaseObject());
        this.encryptedContent = s.getOctets();
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        DEROctetString derOctetString = new DEROctetString(encryptedContent);
        // false makes the tag implicit, so [0] replaces the OCTET STRING tag instead of wrapping
        // it.
        return new DERTaggedObject(false,0,derOctetString);
    }

    public byte[] getEncryptedContent() {
        return this.encryptedContent;
    }
}
