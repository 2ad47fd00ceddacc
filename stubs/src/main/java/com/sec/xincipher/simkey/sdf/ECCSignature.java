package com.sec.xincipher.simkey.sdf;

/**
 * Software stand-in for the SDF cipher card driver's data type: an SM2 signature
 * (GM/T 0018 ECCSignature), r and s as 32-byte big-endian integers.
 */
public class ECCSignature {
    public byte[] r;
    public byte[] s;
}
