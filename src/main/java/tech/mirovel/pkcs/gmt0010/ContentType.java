/*
 * Has no state and always encodes as the same fixed OBJECT IDENTIFIER, so every instance yields
 * identical DER.
 */
package tech.mirovel.pkcs.gmt0010;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ContentType implements ASN1Encodable {
    @Override
    public ASN1Primitive toASN1Primitive() {
        return new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    }
}
