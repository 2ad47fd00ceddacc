package com.sec.xincipher.simkey.kms.asn1;

import com.sec.xincipher.simkey.sdf.ECCrefPublicKey;

/**
 * An SM2 key pair made on the card: the public key, and the private key as the card gave it
 * (encrypted under the master key; only the card can use it).
 */
public class EnvelopedSM2Key {
    private final ECCrefPublicKey publicKey;
    private final byte[] encPrivKey;

    public EnvelopedSM2Key(ECCrefPublicKey publicKey, byte[] encPrivKey) {
        this.publicKey = publicKey;
        this.encPrivKey = encPrivKey;
    }

    public ECCrefPublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getEncPrivKey() {
        return encPrivKey;
    }
}
