package com.sec.xincipher.simkey.sdf;

/**
 * Software stand-in for the SDF cipher card driver's data type: an SM2 public key
 * (GM/T 0018 ECCrefPublicKey), 32-byte big-endian coordinates.
 */
public class ECCrefPublicKey {
    public int bits;
    public byte[] x;
    public byte[] y;
}
