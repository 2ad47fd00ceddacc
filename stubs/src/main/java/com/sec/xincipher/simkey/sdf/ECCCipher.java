package com.sec.xincipher.simkey.sdf;

/**
 * Software stand-in for the SDF cipher card driver's data type: an SM2 ciphertext
 * (GM/T 0018 ECCCipher). x, y: C1's 32-byte coordinates; M: C3, the 32-byte SM3 hash;
 * C: C2, as long as the plaintext; L: the length of C.
 */
public class ECCCipher {
    public byte[] x;
    public byte[] y;
    public byte[] M;
    public int L;
    public byte[] C;
}
