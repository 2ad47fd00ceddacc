/*
 * Models one recipient entry: a version, the recipient's issuer and serial number, a key
 * encryption algorithm identifier and an encrypted key, encoded in that order as a DER SEQUENCE.
 * The encrypted key is an SM2Cipher whose own DER SEQUENCE is nested as the contents of an OCTET
 * STRING. Parsing unwraps those octets and passes them to SM2Cipher.getInstance to decode.
 * Encoding always writes version 1, and parsing requires four elements but does not check the
 * version's value.
 */
package tech.mirovel.pkcs.gmt0010;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;

import tech.mirovel.pkcs.gmt0009.SM2Cipher;

public class RecipientInfo implements ASN1Encodable {
    /**
     * Always written as 1. A parsed version is never stored here.
     */
    private final long version = 1;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithmIdentifier;
    private SM2Cipher encryptedKey;

    public static RecipientInfo getInstance(Object o) {
        if (o instanceof RecipientInfo) {
            return (RecipientInfo) o;
        } else if (o != null) {
            return new RecipientInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    public RecipientInfo(
            IssuerAndSerialNumber issuerAndSerialNumber
            ,KeyEncryptionAlgorithmIdentifier keyEncryptionAlgorithmIdentifier
            ,SM2Cipher encryptedKey) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithmIdentifier = keyEncryptionAlgorithmIdentifier;
        this.encryptedKey = encryptedKey;
    }

    /**
     * Elements are read in order, so an element of the wrong type at any position throws from that
     * type's getInstance.
     */
    private RecipientInfo(ASN1Sequence seq) {
        if (seq.size() != 4) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        Enumeration e = seq.getObjects();

        // Only confirms the element is an INTEGER and moves the enumeration forward; the value is
        // discarded.
        ASN1Integer.getInstance(e.nextElement());
        this.issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(e.nextElement());
        this.keyEncryptionAlgorithmIdentifier = KeyEncryptionAlgorithmIdentifier.getInstance(e.nextElement());
        // The raw octets go in as a byte[], which SM2Cipher.getInstance parses as DER into the x,
        // y, C3, C2 sequence.
        this.encryptedKey = SM2Cipher.getInstance(DEROctetString.getInstance(e.nextElement()).getOctets());
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(version));
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithmIdentifier);
        try {
            // This constructor DER-encodes the SM2Cipher and can throw IOException, which fails
            // the encoding.
            v.add(new DEROctetString(encryptedKey));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new DERSequence(v);
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return this.issuerAndSerialNumber;
    }

    public KeyEncryptionAlgorithmIdentifier getKeyEncryptionAlgorithmIdentifier() {
        return this.keyEncryptionAlgorithmIdentifier;
    }

    public SM2Cipher getEncryptedKey() {
        return this.encryptedKey;
    }
}
