package com.sec.xincipher.simkey.sdf;

import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.BytearraySegmentReader;
import tech.mirovel.dove.security.HexStringConvert;

/**
 * Converts the SDF card's structures to and from bytes. Coordinates, C3, r and s are 32 bytes.
 */
public final class SDFEntitySetterUtil {

    /**
     * x || y || M || C: the C1 (without 04) || C3 || C2 form of SM2UtilsC132No04.
     */
    public static byte[] getEccCipherBlob2Bytes(ECCCipher cipher) {
        return ByteUtil.contact2(cipher.x, cipher.y, cipher.M, cipher.C);
    }

    /**
     * The reverse of getEccCipherBlob2Bytes.
     */
    public static ECCCipher getBytes2EccCipherBlob(byte[] c132No04) {
        BytearraySegmentReader reader = new BytearraySegmentReader(c132No04);
        ECCCipher cipher = new ECCCipher();
        cipher.x = reader.readBytes(32);
        cipher.y = reader.readBytes(32);
        cipher.M = reader.readBytes(32);
        cipher.C = reader.readLeft();
        cipher.L = cipher.C.length;
        return cipher;
    }

    /**
     * r || s, 64 bytes.
     */
    public static byte[] getECCSignature2BytesNo04(ECCSignature signature) {
        return ByteUtil.contact(signature.r, signature.s);
    }

    public static void setECCSignature(ECCSignature signature, byte[] rs) {
        signature.r = ByteUtil.subBytes(rs, 0, 32);
        signature.s = ByteUtil.subBytes(rs, 32, 32);
    }

    /**
     * @param hexXY x || y in hex, 128 characters
     */
    public static void setEccPublicKeyBlob(ECCrefPublicKey publicKey, String hexXY) {
        byte[] xy = HexStringConvert.parseHexStr2Byte(hexXY);
        publicKey.bits = 256;
        publicKey.x = ByteUtil.subBytes(xy, 0, 32);
        publicKey.y = ByteUtil.subBytes(xy, 32, 32);
    }
}
