package mirovel.kms;

/**
 * A key imported into the card for one operation.
 */
public final class KeySession {
    /** the key's handle */
    public long keyHandle;
}
