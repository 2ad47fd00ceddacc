/*
 * Adds a one-shot helper that returns the SM3 digest of a whole byte array.
 */
package tech.mirovel.dove.security.sm3;

/**
 * SM3 (GB/T 32905), computed by BouncyCastle's digest.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

    public static byte[] hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3 gives 32 bytes.
        byte[] md = new byte[digest.getDigestSize()];
        digest.doFinal(md, 0);
        return md;
    }
}
