package com.sec.xincipher.simkey.kms.exception;

/**
 * An error of the KMS: a code and a message.
 */
public final class CustomError {
    private final int code;
    private final String msg;

    public CustomError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "[" + code + "] " + msg;
    }
}
