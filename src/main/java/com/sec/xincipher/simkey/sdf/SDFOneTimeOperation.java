package com.sec.xincipher.simkey.sdf;

import tech.mirovel.dove.exception.SDFEncryptionException;

/**
 * One operation on the SDF card: invoke opens the device and a session, runs onInvoke, and always
 * closes the session and the device again.
 */
public abstract class SDFOneTimeOperation<T> {

    protected abstract T onInvoke(long sessionHandle) throws SDFEncryptionException;

    public T invoke(SDF sdf) throws SDFEncryptionException {
        MyLong deviceHandle = new MyLong();
        int rc = sdf.SDF_OpenDevice(deviceHandle);
        if (rc != 0) {
            throw new SDFEncryptionException(rc, "SDF_OpenDevice");
        }
        try {
            MyLong sessionHandle = new MyLong();
            rc = sdf.SDF_OpenSession(deviceHandle.value, sessionHandle);
            if (rc != 0) {
                throw new SDFEncryptionException(rc, "SDF_OpenSession");
            }
            try {
                return onInvoke(sessionHandle.value);
            } finally {
                sdf.SDF_CloseSession(sessionHandle.value);
            }
        } finally {
            sdf.SDF_CloseDevice(deviceHandle.value);
        }
    }
}
