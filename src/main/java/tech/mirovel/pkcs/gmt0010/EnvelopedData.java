/*
 * Holds the ASN.1 EnvelopedData structure and converts it both ways. getInstance accepts an
 * existing instance or anything ASN1Sequence.getInstance can read. The private constructor checks
 * and splits the three-element sequence, and toASN1Primitive rebuilds the same three fields as
 * DER. The public constructor is the building side, used with freshly made RecipientInfo and
 * EncryptedContentInfo values.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

/**
 * GM/T 0010 EnvelopedData: SEQUENCE { version, SET OF RecipientInfo, EncryptedContentInfo }.
 * A new instance has version 1; a parsed one keeps the version it was read with.
 */
public class EnvelopedData implements ASN1Encodable {
    private ASN1Integer version = new ASN1Integer(1);
    private RecipientInfo[] recipientInfos;
    private EncryptedContentInfo encryptedContentInfo;

    public static EnvelopedData getInstance(Object obj) {
        if (obj instanceof EnvelopedData) {
            return (EnvelopedData) obj;
        } else if (obj != null) {
            return new EnvelopedData(ASN1Sequence.getInstance(obj));
        }
        // A null argument gives null rather than an exception.
        return null;
    }

    public EnvelopedData(RecipientInfo[] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /**
     * Parsing fails with IllegalArgumentException unless there are exactly three elements; each
     * part is decoded by its own getInstance, so a wrong type at any position also throws.
     */
    private EnvelopedData(ASN1Sequence seq) {
        if (seq.size() != 3) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        this.version = ASN1Integer.getInstance(seq.getObjectAt(0));
        ASN1Set set = ASN1Set.getInstance(seq.getObjectAt(1));
        // Recipients are copied in the order the SET yields them; an empty SET gives an empty
        // array.
        this.recipientInfos = new RecipientInfo[set.size()];
        for (int i = 0; i < set.size(); i++) {
            this.recipientInfos[i] = RecipientInfo.getInstance(set.getObjectAt(i));
        }
        this.encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(2));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        // DERSet sorts its members by their encodings, so a re-encoded envelope may list
        // recipients in a different order than the array holds them.
        v.add(new DERSet(recipientInfos));
        v.add(encryptedContentInfo);
        return new DERSequence(v);
    }

    public RecipientInfo[] getRecipientInfos() {
        return this.recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo() {
        return this.encryptedContentInfo;
    }
}
