/*
 * Encrypts and decrypts with SM1 through an SDF device interface, so the cipher runs on the device
 * and not in Java. The four public entry points differ only in the algorithm id and IV they pass
 * to one shared encrypt helper and one shared decrypt helper. Each helper does its work inside a
 * one-off SDFOneTimeOperation, whose onInvoke gets a session handle from invoke(sdf). There it
 * imports the raw key, runs one device cipher call and releases the imported key in a finally
 * block. PKCS5 padding is added before encryption and removed after decryption, and only when the
 * caller asks for it.
 */
package tech.mirovel.dove.security.sm1;

import com.sec.xincipher.simkey.sdf.MyLong;
import com.sec.xincipher.simkey.sdf.SDF;
import com.sec.xincipher.simkey.sdf.SDFOneTimeOperation;

import java.util.Arrays;

import tech.mirovel.dove.exception.SDFEncryptionException;
import tech.mirovel.dove.padding.PKCS5Padding;

/**
 * SM1加密算法
 */
public final class SM1 {

    /**
     * Every nonzero return code from the device becomes an SDFEncryptionException that carries
     * that code and the name of the call that failed, and no partial output is returned.
     */
    private static byte[] sm1Encrypt(final SDF sdf, final int sgdAlgId, final byte[] key, final byte[] iv, final boolean padding, final byte[] data) throws SDFEncryptionException {
        return new SDFOneTimeOperation<byte[]>() {
            @Override
            protected final byte[] onInvoke(long sessionHandle) throws SDFEncryptionException {
                int rc;
                // SDF_ImportKey writes the handle into this holder, and the finally block reads it
                // to decide whether there is a key to release.
                MyLong keyHandle = new MyLong();
                try {
                    rc = sdf.SDF_ImportKey(sessionHandle, key, key.length, keyHandle);
                    if (rc != 0) {
                        throw new SDFEncryptionException(rc, "SDF_ImportKey");
                    }

                    // Padding happens only after the key import has succeeded; with padding off,
                    // the caller's array goes to the device exactly as given.
                    byte[] paddedData = data;
                    if (padding) {
                        paddedData = PKCS5Padding.padding(data);
                    }
                    // The output buffer is the input length plus 32 bytes of slack, so a 32-byte
                    // padded input gets a 64-byte buffer.
                    byte[] output = new byte[paddedData.length + 32];
                    // Starts as the buffer's capacity; after SDF_Encrypt its value is taken as the
                    // number of ciphertext bytes.
                    MyLong outputLength = new MyLong(output.length);

                    rc = sdf.SDF_Encrypt(sessionHandle, keyHandle.value, sgdAlgId, iv, paddedData, paddedData.length, output, outputLength);
                    if (rc != 0) {
                        throw new SDFEncryptionException(rc, "SDF_Encrypt");
                    }

                    // Cuts the buffer to the reported length so that the unused slack bytes are
                    // not returned.
                    return Arrays.copyOfRange(output, 0, (int) outputLength.value);
                } finally {
                    // Runs on success and on every exception; the key is destroyed only when both
                    // handles are non-zero, so an import that left the key handle at zero skips
                    // SDF_DestroyKey.
                    if (sessionHandle != 0L && keyHandle.value != 0L) {
                        sdf.SDF_DestroyKey(sessionHandle, keyHandle.value);
                    }
                }
            }
        }.invoke(sdf);
    }

    /**
     * Works like sm1Encrypt, but it decrypts first and strips the padding afterwards, so the
     * unpadding sees the whole plaintext the device reported.
     */
    private static byte[] sm1Decrypt(final SDF sdf, final int sgdAlgId, final byte[] key, final byte[] iv, final boolean padding, final byte[] data) throws SDFEncryptionException {
        return new SDFOneTimeOperation<byte[]>() {
            @Override
            protected final byte[] onInvoke(long sessionHandle) throws SDFEncryptionException {
                int rc;
                MyLong keyHandle = new MyLong();
                try {
                    rc = sdf.SDF_ImportKey(sessionHandle, key, key.length, keyHandle);
                    if (rc != 0) {
                        throw new SDFEncryptionException(rc, "SDF_ImportKey");
                    }

                    // Uses the same slack sizing as encryption, based here on the ciphertext
                    // length.
                    byte[] output = new byte[data.length + 32];
                    MyLong outputLength = new MyLong(output.length);

                    rc = sdf.SDF_Decrypt(sessionHandle, keyHandle.value, sgdAlgId, iv, data, data.length, output, outputLength);
                    if (rc != 0) {
                        throw new SDFEncryptionException(rc, "SDF_Decrypt");
                    }

                    byte[] result = Arrays.copyOfRange(output, 0, (int) outputLength.value);
                    // With padding off, the trimmed plaintext is returned as is; any exception
                    // from PKCS5Padding.unpadding still passes through the finally block, which
                    // releases the key.
                    if (!padding) {
                        return result;
                    }
                    return PKCS5Padding.unpadding(result);
                } finally {
                    if (sessionHandle != 0L && keyHandle.value != 0L) {
                        sdf.SDF_DestroyKey(sessionHandle, keyHandle.value);
                    }
                }
            }
        }.invoke(sdf);
    }

    /**
     * SM1 ECB 加密
     *
     * @param sdf     SDF
     * @param key     密钥
     * @param padding 是否填充
     * @param data    待加密的数据
     * @return 加密后的数据
     * @throws SDFEncryptionException 加密异常
     */
    public static byte[] ecbEncrypt(SDF sdf, byte[] key, boolean padding, byte[] data) throws SDFEncryptionException {
        // ECB calls pass algorithm id 257 and an empty IV array; ecbDecrypt must use the same id
        // to reverse them.
        return sm1Encrypt(sdf, 257, key, new byte[0], padding, data);
    }

    /**
     * SM1 ECB 解密
     *
     * @param sdf     SDF
     * @param key     密钥
     * @param padding 是否去填充
     * @param data    待解密的数据
     * @return 解密后的数据
     * @throws SDFEncryptionException 解密异常
     */
    public static byte[] ecbDecrypt(SDF sdf, byte[] key, boolean padding, byte[] data) throws SDFEncryptionException {
        return sm1Decrypt(sdf, 257, key, new byte[0], padding, data);
    }

    /**
     * SM1 CBC 加密
     *
     * @param sdf     SDF
     * @param key     密钥
     * @param iv      初始化向量
     * @param padding 是否填充
     * @param data    待加密的数据
     * @return 加密后的数据
     * @throws SDFEncryptionException 加密异常
     */
    public static byte[] cbcEncrypt(SDF sdf, byte[] key, byte[] iv, boolean padding, byte[] data) throws SDFEncryptionException {
        // CBC calls pass algorithm id 258 with the caller's IV, and cbcDecrypt needs the same key
        // and IV to get the data back.
        return sm1Encrypt(sdf, 258, key, iv, padding, data);
    }

    /**
     * SM1 CBC 解密
     *
     * @param sdf     SDF
     * @param key     密钥
     * @param iv      初始化向量
     * @param padding 是否去填充
     * @param data    待解密的数据
     * @return 解密后的数据
     * @throws SDFEncryptionException 解密异常
     */
    public static byte[] cbcDecrypt(SDF sdf, byte[] key, byte[] iv, boolean padding, byte[] data) throws SDFEncryptionException {
        return sm1Decrypt(sdf, 258, key, iv, padding, data);
    }
}
