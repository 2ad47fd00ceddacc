package com.sec.xincipher.simkey.sdf;

/**
 * Software stand-in for the SDF cipher card driver's data type: a long passed by reference
 * (a handle or a length; for an output buffer, its capacity on input and the length written on
 * output).
 */
public class MyLong {
    public long value;

    public MyLong() {
    }

    public MyLong(long value) {
        this.value = value;
    }
}
