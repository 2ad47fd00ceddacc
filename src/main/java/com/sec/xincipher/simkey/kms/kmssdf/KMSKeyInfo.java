package com.sec.xincipher.simkey.kms.kmssdf;

/**
 * Key metadata carried inside a SymmetricCiphertext.
 */
public class KMSKeyInfo {
    public String keyId;
    public String keyVersion;
    public String protectionLevel;
    public String encryptCardIndex;
}
