/*
 * Returns the DER encoding of any Bouncy Castle ASN.1 object by converting it to its primitive
 * form and encoding that with the DER rules.
 */
package tech.mirovel.dove.security.bc;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Object;

/**
 * @description: 将getDEREncoded作成一个复用的方法
 */
public class DERCompat {

    /**
     * @desc: 获取ASN1对象的DER编码
     * @param: asn1
     * @return: byte[]
     */
    public static byte[] getDEREncoded (ASN1Object asn1) throws IOException {
        return asn1.toASN1Primitive().getEncoded(ASN1Encoding.DER);

    }
}
