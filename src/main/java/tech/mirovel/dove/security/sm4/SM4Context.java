/*
 * Mutable SM4 settings: direction, padding flag and a 32-slot sk array, defaulting to encrypt with
 * padding.
 */
package tech.mirovel.dove.security.sm4;

public class SM4Context {
    public int mode;
    
    public long[] sk;

    public boolean isPadding;

    public SM4Context() {
        this.mode = SM4.SM4_ENCRYPT;
        this.isPadding = true;
        
        this.sk = new long[32];
    }
}
