package tech.mirovel.dove.exception;

/**
 * A call to the SDF cipher card returned a non-zero code.
 */
public class SDFEncryptionException extends Exception {
    private final int rc;

    public SDFEncryptionException(int rc, String function) {
        super(function + " failed, rc=0x" + String.format("%08X", rc));
        this.rc = rc;
    }

    /**
     * The card's return code.
     */
    public int getRc() {
        return rc;
    }
}
