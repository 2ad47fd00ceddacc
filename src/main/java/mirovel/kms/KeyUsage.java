/*
 * Enumerates three key usages, each pairing a readable label with a fixed code string; both are
 * set in the constructor and exposed through final getters.
 */
package mirovel.kms;

public enum KeyUsage {
    ENC("Enc", "11011000"), SIGN("Signature", "11011001"), HMAC("HMac", "11011002");
    private final String label;
    private final String code;

    KeyUsage(String label, String code) {
        this.label = label;
        this.code = code;
    }


    public final String getLabel() {
        return label;
    }

    public final String getCode() {
        return code;
    }
}
