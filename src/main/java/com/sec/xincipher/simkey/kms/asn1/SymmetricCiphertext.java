package com.sec.xincipher.simkey.kms.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * A symmetric ciphertext (or MAC) with what is needed to undo it:
 * <pre>
 * SymmetricCiphertext ::= SEQUENCE {
 *     version          INTEGER,
 *     sgdId            INTEGER,              -- 1025 SM4-ECB, 1026 SM4-CBC, 769 HMAC-SM3 ...
 *     padding          BOOLEAN,
 *     ciphertext       OCTET STRING,
 *     iv               [0] IMPLICIT OCTET STRING OPTIONAL,
 *     keyId            [1] IMPLICIT UTF8String OPTIONAL,
 *     keyVersion       [2] IMPLICIT UTF8String OPTIONAL,
 *     protectionLevel  [3] IMPLICIT UTF8String OPTIONAL,
 *     encryptCardIndex [4] IMPLICIT UTF8String OPTIONAL }
 * </pre>
 */
public class SymmetricCiphertext extends ASN1Object {
    private final int version;
    private final int sgdId;
    private final boolean padding;
    private final byte[] ciphertext;
    private final byte[] iv;
    private final String keyId;
    private final String keyVersion;
    private final String protectionLevel;
    private final String encryptCardIndex;

    public SymmetricCiphertext(int version, int sgdId, boolean padding, byte[] ciphertext, byte[] iv,
                               String keyId, String keyVersion, String protectionLevel, String encryptCardIndex) {
        this.version = version;
        this.sgdId = sgdId;
        this.padding = padding;
        this.ciphertext = ciphertext;
        this.iv = iv;
        this.keyId = keyId;
        this.keyVersion = keyVersion;
        this.protectionLevel = protectionLevel;
        this.encryptCardIndex = encryptCardIndex;
    }

    private SymmetricCiphertext(ASN1Sequence seq) {
        this.version = ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact();
        this.sgdId = ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact();
        this.padding = ASN1Boolean.getInstance(seq.getObjectAt(2)).isTrue();
        this.ciphertext = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
        byte[] iv = null;
        String[] texts = new String[5];
        for (int i = 4; i < seq.size(); i++) {
            ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
            int tag = tagged.getTagNo();
            if (tag == 0) {
                iv = ASN1OctetString.getInstance(tagged, false).getOctets();
            } else if (tag < texts.length) {
                texts[tag] = ASN1UTF8String.getInstance(tagged, false).getString();
            } else {
                throw new IllegalArgumentException("unknown tag: " + tag);
            }
        }
        this.iv = iv;
        this.keyId = texts[1];
        this.keyVersion = texts[2];
        this.protectionLevel = texts[3];
        this.encryptCardIndex = texts[4];
    }

    /**
     * From a SymmetricCiphertext, a SEQUENCE or its DER bytes; null when null or not parsable.
     */
    public static SymmetricCiphertext getInstance(Object obj) {
        if (obj instanceof SymmetricCiphertext) {
            return (SymmetricCiphertext) obj;
        }
        if (obj == null) {
            return null;
        }
        try {
            return new SymmetricCiphertext(ASN1Sequence.getInstance(obj));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(BigInteger.valueOf(version)));
        v.add(new ASN1Integer(BigInteger.valueOf(sgdId)));
        v.add(ASN1Boolean.getInstance(padding));
        v.add(new DEROctetString(ciphertext));
        if (iv != null) {
            v.add(new DERTaggedObject(false, 0, new DEROctetString(iv)));
        }
        String[] texts = {null, keyId, keyVersion, protectionLevel, encryptCardIndex};
        for (int tag = 1; tag < texts.length; tag++) {
            if (texts[tag] != null) {
                v.add(new DERTaggedObject(false, tag, new DERUTF8String(texts[tag])));
            }
        }
        return new DERSequence(v);
    }

    public int getSgdId() {
        return sgdId;
    }

    public boolean isPadding() {
        return padding;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getIv() {
        return iv;
    }

    public static class Builder {
        private int version;
        private int sgdId;
        private boolean padding;
        private byte[] ciphertext;
        private String keyId;
        private String protectionLevel;

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder sgdId(int sgdId) {
            this.sgdId = sgdId;
            return this;
        }

        public Builder padding(boolean padding) {
            this.padding = padding;
            return this;
        }

        public Builder ciphertext(byte[] ciphertext) {
            this.ciphertext = ciphertext;
            return this;
        }

        public Builder keyId(String keyId) {
            this.keyId = keyId;
            return this;
        }

        public Builder protectionLevel(String protectionLevel) {
            this.protectionLevel = protectionLevel;
            return this;
        }

        public SymmetricCiphertext build() {
            return new SymmetricCiphertext(version, sgdId, padding, ciphertext, null, keyId, null, protectionLevel, null);
        }
    }
}
