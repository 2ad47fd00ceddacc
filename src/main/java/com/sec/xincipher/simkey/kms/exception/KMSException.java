package com.sec.xincipher.simkey.kms.exception;

/**
 * A failed KMS operation; {@link #getCode()} is the error's code.
 */
public class KMSException extends Exception {
    private final int code;

    public KMSException(CustomError error) {
        super(error.toString());
        this.code = error.getCode();
    }

    public KMSException(int code, Throwable cause) {
        super("[" + code + "] " + cause, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
