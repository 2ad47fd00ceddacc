/*
 * Holds an SM2 signature as separate r and s byte arrays and converts between three forms: a DER
 * SEQUENCE of two INTEGERs, a 64-byte r-then-s array, and the two arrays given directly. Only the
 * sequence constructor and the 64-byte constructor guarantee 32-byte values. The two-array
 * constructor keeps whatever lengths it receives, and getRSPlain and toASN1Primitive use them as
 * stored.
 */
package tech.mirovel.pkcs.gmt0009;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.BytearraySegmentReader;

public class SM2Signature implements ASN1Encodable {
    private byte[] r;
    private byte[] s;
    private static final int RS_LEN = 32;

    public SM2Signature(ASN1Sequence seq) throws IOException {
        if (seq.size() != 2) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        Enumeration e = seq.getObjects();

        // Each INTEGER goes through the same 32-byte fixed-length copy that SM2Cipher uses, so r
        // and s always end up as 32-byte arrays here.
        r = ASN1Integer.getInstance(e.nextElement()).getValue().toByteArray();
        byte[] tmpR = r;
        r = new byte[RS_LEN];
        ByteUtil.copyFixedLength(tmpR,r);

        s = ASN1Integer.getInstance(e.nextElement()).getValue().toByteArray();
        byte[] tmpS = s;
        s = new byte[RS_LEN];
        ByteUtil.copyFixedLength(tmpS,s);
    }

    /**
     * Both arrays are stored as given, with no length check and no copy.
     */
    public SM2Signature(byte[] r, byte[] s) {
        this.r = r ;
        this.s = s;
    }

    /**
     * Only a 64-byte array is accepted. The first 32 bytes become r and the next 32 become s.
     */
    public SM2Signature(byte[] rs) {
        if (rs.length != RS_LEN * 2) {
            throw new IllegalArgumentException("Bad rs size: " + rs.length);
        }

        BytearraySegmentReader reader = new BytearraySegmentReader(rs);
        this.r = reader.readBytes(RS_LEN);
        this.s = reader.readBytes(RS_LEN);
    }

    public static SM2Signature getInstance(Object obj) throws IOException {
        if (obj instanceof SM2Signature) {
            return (SM2Signature) obj;
        } else if (obj != null) {
            return new SM2Signature(ASN1Sequence.getInstance(obj));
        }
        return null;
    }


    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // Read as unsigned, so a leading byte of 0x80 or above still gives a positive INTEGER.
        v.add(new ASN1Integer(new BigInteger(1, r)));
        v.add(new ASN1Integer(new BigInteger(1, s)));

        return new DERSequence(v);
    }

    /**
     * Returns r followed by s. For 32-byte values this is the 64-byte form that the byte[]
     * constructor accepts back.
     */
    public byte[] getRSPlain() {
        return ByteUtil.contact(this.r,this.s);
    }

    public byte[] getR() {
        return this.r;
    }

    public byte[] getS() {
        return this.s;
    }
}
