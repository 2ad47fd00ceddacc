/*
 * Maps a single SM2 signer entry to and from ASN.1. The public constructor takes the signer's
 * issuer and serial plus the SM2 signature, and toASN1Primitive puts the fixed version and the two
 * algorithm identifiers around them. The private constructor does the reverse, keeping only the
 * issuer-and-serial and the decoded signature. PKCS7Util uses it to build signed messages, and
 * P7Common.p7Verify uses it to read the first signer back.
 */
package tech.mirovel.pkcs.gmt0010;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import tech.mirovel.pkcs.gmt0009.SM2Signature;

/**
 * GM/T 0010 SignerInfo without attributes: SEQUENCE { version, issuerAndSerialNumber,
 * digestAlgorithm (SM3), digestEncryptionAlgorithm (SM2 signature), encryptedDigest }. The
 * encryptedDigest OCTET STRING holds the DER of an SM2Signature. The version (as in RecipientInfo)
 * and the two algorithms are fixed on encode and only checked for their type when parsing.
 */
public class SignerInfo implements ASN1Encodable {
    public static final String SM3_OID = "1.2.156.10197.1.401";
    public static final String SM2_SIGN_OID = "1.2.156.10197.1.301.1";

    /**
     * Constant, so every encoded SignerInfo carries 1 whatever version a parsed input had.
     */
    private final long version = 1;
    private IssuerAndSerialNumber issuerAndSerialNumber;
    private SM2Signature encryptedDigest;

    /**
     * The declared IOException comes from decoding the signature held inside the OCTET STRING;
     * null input returns null.
     */
    public static SignerInfo getInstance(Object o) throws IOException {
        if (o instanceof SignerInfo) {
            return (SignerInfo) o;
        } else if (o != null) {
            return new SignerInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, SM2Signature encryptedDigest) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.encryptedDigest = encryptedDigest;
    }

    private SignerInfo(ASN1Sequence seq) throws IOException {
        // Authenticated and unauthenticated attributes are not supported: exactly five elements.
        if (seq.size() != 5) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        // Elements 0, 2 and 3 are read only so that a wrong type throws; their values are dropped,
        // and re-encoding replaces them with the fixed version and the SM3_OID and SM2_SIGN_OID
        // identifiers.
        ASN1Integer.getInstance(seq.getObjectAt(0));
        this.issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(seq.getObjectAt(1));
        AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
        AlgorithmIdentifier.getInstance(seq.getObjectAt(3));
        // The OCTET STRING's bytes are themselves a DER SM2Signature, unwrapped and decoded in one
        // step.
        this.encryptedDigest = SM2Signature.getInstance(ASN1OctetString.getInstance(seq.getObjectAt(4)).getOctets());
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(version));
        v.add(issuerAndSerialNumber);
        v.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM3_OID), DERNull.INSTANCE));
        v.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(SM2_SIGN_OID), DERNull.INSTANCE));
        // DEROctetString DER-encodes the signature, and its checked IOException is turned into
        // IllegalStateException because toASN1Primitive cannot declare it.
        try {
            v.add(new DEROctetString(encryptedDigest));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new DERSequence(v);
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return this.issuerAndSerialNumber;
    }

    public SM2Signature getEncryptedDigest() {
        return this.encryptedDigest;
    }
}
