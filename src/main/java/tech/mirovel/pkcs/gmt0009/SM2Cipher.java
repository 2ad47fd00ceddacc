/*
 * Holds an SM2 ciphertext as one byte array laid out as x, y, C3 and then C2, and converts it to
 * and from an ASN.1 SEQUENCE of two INTEGERs and two OCTET STRINGs. Parsing fixes x and y at 32
 * bytes each and concatenates the four parts. Encoding splits the array again at offsets 32, 64
 * and 96 and takes the rest as C2. Both directions therefore depend on x, y and C3 each taking
 * exactly 32 bytes in the stored array.
 */
package tech.mirovel.pkcs.gmt0009;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.BytearraySegmentReader;

public class SM2Cipher implements ASN1Encodable {
    /**
     * Stored without the leading byte that getCipherC132With04 adds back: 32 bytes of x, 32 of y,
     * 32 of C3, then C2 of any length.
     */
    private byte[] cipherC132No04;

    /**
     * Returns an SM2Cipher unchanged, parses anything else through ASN1Sequence.getInstance, and
     * returns null for null. ASN1Sequence.getInstance also parses a byte[] as DER, and
     * RecipientInfo relies on that when it passes raw octets here.
     */
    public static SM2Cipher getInstance(Object cipher) {
        if (cipher instanceof SM2Cipher) {
            return (SM2Cipher) cipher;
        } else if (cipher != null) {
            return new SM2Cipher(ASN1Sequence.getInstance(cipher));
        }
        return null;
    }


    /**
     * With with04 true the first byte of the input is dropped. With false the caller's array is
     * stored by reference, so later changes to it show up in this object.
     */
    public SM2Cipher(byte[] cipherC132, boolean with04) {
        if (with04) {
            this.cipherC132No04 = ByteUtil.subBytes(cipherC132,1, cipherC132.length-1);
        } else {
            this.cipherC132No04 =cipherC132;
        }

    }

    /**
     * Elements are read by index 0 to 3, so a sequence with fewer than four elements fails at
     * getObjectAt.
     */
    public SM2Cipher(ASN1Sequence sequence) {
        byte[] x = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue().toByteArray();
        // Keeps the last 32 bytes. This drops the leading sign byte that toByteArray adds when the
        // top bit is set, and left-pads a shorter value with zeros.
        x = ByteUtil.copyFixedLength(x, new byte[32]);

        byte[] y = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().toByteArray();
        y = ByteUtil.copyFixedLength(y, new byte[32]);

        byte[] c3 = DEROctetString.getInstance(sequence.getObjectAt(2)).getOctets();
        byte[] c2 = DEROctetString.getInstance(sequence.getObjectAt(3)).getOctets();

        // C3 and C2 are taken at whatever length they arrive, but toASN1Primitive reads C3 as
        // exactly 32 bytes.
        this.cipherC132No04 = ByteUtil.contact2(x,y,c3,c2);
    }

    public ASN1Primitive toASN1Primitive() {
        // For a 100-byte array, x, y and C3 take bytes 0 to 95 and C2 gets the last 4.
        BytearraySegmentReader segmentReader = new BytearraySegmentReader(this.cipherC132No04);
        byte[] x = segmentReader.readBytes(32);
        byte[] y = segmentReader.readBytes(32);
        byte[] c3 = segmentReader.readBytes(32);
        byte[] c2 = segmentReader.readLeft();


        ASN1EncodableVector v = new ASN1EncodableVector();
        // The signum 1 reads the bytes as unsigned, so a value whose first byte has the top bit
        // set still encodes as a positive INTEGER.
        v.add(new ASN1Integer(new BigInteger(1, x)));
        v.add(new ASN1Integer(new BigInteger(1, y)));
        v.add(new DEROctetString(c3));
        v.add(new DEROctetString(c2));
        return new DERSequence(v);
    }

    public byte[] getCipherC132No04() {
        return this.cipherC132No04;
    }

    public byte[] getCipherC132With04() {
        return ByteUtil.contact(Header04.header,this.cipherC132No04);
    }
}
