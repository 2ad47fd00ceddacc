/*
 * Extends ByteArrayOutputStream so its growing buffer comes from a ByteArrayPool and goes back to
 * the pool on close.
 */
package tech.mirovel.dove.http.hurl;

import java.io.ByteArrayOutputStream;

/**
 * 初始缓冲取自 ByteArrayPool 的 ByteArrayOutputStream，close 时把缓冲还回池中，之后不可再写
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
    private static final int DEFAULT_SIZE = 256;
    private final ByteArrayPool mPool;

    /**
     * @param size 预计大小，未知时可为负数
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        // Zero-size start, because the pool buffer set below replaces it at once.
        super(0);
        mPool = pool;
        // At least 256 bytes are taken, so a negative or small size still gets 256.
        buf = mPool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public void close() {
        mPool.returnBuf(buf);
        buf = null;
    }
}
