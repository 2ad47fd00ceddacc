/*
 * Extends AlgorithmIdentifier so that the encoding is always the algorithm OID followed by an
 * ASN.1 NULL parameter. Parsing keeps only the OID from element 0 and discards any parameters.
 * Encoding then writes NULL in their place.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KeyEncryptionAlgorithmIdentifier extends AlgorithmIdentifier {

    public static KeyEncryptionAlgorithmIdentifier getInstance(Object obj) {
        if (obj instanceof KeyEncryptionAlgorithmIdentifier) {
            return (KeyEncryptionAlgorithmIdentifier) obj;
        } else if (obj != null) {
            return new KeyEncryptionAlgorithmIdentifier(ASN1Sequence.getInstance(obj));
        }
        return null;
    }

    public KeyEncryptionAlgorithmIdentifier(ASN1ObjectIdentifier algorithm) {
        super(algorithm);
    }

    /**
     * Elements after index 0 are ignored. Absent parameters and any other parameters therefore
     * parse to the same object.
     */
    private KeyEncryptionAlgorithmIdentifier(ASN1Sequence sequence) {
        super(ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0)));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(this.getAlgorithm());
        // NULL is written whatever parameters the superclass holds, including none.
        vector.add(DERNull.INSTANCE);
        return new DERSequence(vector);
    }
}
