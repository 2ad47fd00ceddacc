/*
 * Combines a content type, a content encryption algorithm identifier and the encrypted content,
 * and encodes them as a DER SEQUENCE in that order. The content type is always the fixed
 * ContentType object. Parsing therefore reads only elements 1 and 2 and skips element 0 without
 * checking it. Each part encodes through its own toASN1Primitive when the sequence is built.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class EncryptedContentInfo implements ASN1Encodable {
    /**
     * Never taken from parsed input, so every instance writes the same content-type OID.
     */
    private ContentType contentType = new ContentType();
    private ContentEncryptionAlgorithmIdentifier contentEncryptionAlgorithmIdentifier;
    private EncryptedContent encryptedContent;

    public static EncryptedContentInfo getInstance(Object o) {
        if (o instanceof EncryptedContentInfo) {
            return (EncryptedContentInfo) o;
        } else if (o != null) {
            return new EncryptedContentInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    /**
     * Neither argument is checked for null.
     */
    public EncryptedContentInfo
            (
                    ContentEncryptionAlgorithmIdentifier xContentEncryptionAlgorithmIdentifier
                    ,EncryptedContent xEncryptedContent) {
        this.contentEncryptionAlgorithmIdentifier = xContentEncryptionAlgorithmIdentifier;
        this.encryptedContent = xEncryptedContent;
    }

    private EncryptedContentInfo(ASN1Sequence seq) {
        // Index 1 holds the algorithm identifier and index 2 the [0]-tagged content. A shorter
        // sequence fails at getObjectAt, and elements after index 2 are ignored.
        this.contentEncryptionAlgorithmIdentifier = ContentEncryptionAlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        this.encryptedContent = EncryptedContent.getInstance(seq.getObjectAt(2));
    }
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.contentType);
        v.add(this.contentEncryptionAlgorithmIdentifier);
        v.add(this.encryptedContent);
        return new DERSequence(v);
    }

    public ContentType getContentType() {
        return this.contentType;
    }

    public ContentEncryptionAlgorithmIdentifier getContentEncryptionAlgorithmIdentifier() {
        return this.contentEncryptionAlgorithmIdentifier;
    }

    public EncryptedContent getEncryptedContent() {
        return this.encryptedContent;
    }

}
