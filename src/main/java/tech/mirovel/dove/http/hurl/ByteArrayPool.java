/*
 * Recycles byte arrays under a cap on their total size. getBuf and returnBuf share the list and
 * the running size under the instance lock.
 */
package tech.mirovel.dove.http.hurl;

import java.util.ArrayList;
import java.util.List;

/**
 * byte[] 缓冲池，归还的缓冲总大小不超过 sizeLimit，超出时先丢最早归还的
 */
public class ByteArrayPool {
    private final List<byte[]> mBuffers = new ArrayList<>();
    private final int mSizeLimit;
    private int mCurrentSize = 0;

    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    /**
     * 取一个长度至少为 len 的缓冲，池中没有合适的就新建
     */
    public synchronized byte[] getBuf(int len) {
        // First fit, not best fit. The first pooled buffer at least len long is handed out whole,
        // so callers can receive a longer array than they asked for.
        for (int i = 0; i < mBuffers.size(); i++) {
            byte[] buf = mBuffers.get(i);
            if (buf.length >= len) {
                mCurrentSize -= buf.length;
                mBuffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * 归还缓冲；null 或比整个池还大的缓冲不收
     */
    public synchronized void returnBuf(byte[] buf) {
        // A buffer larger than the whole limit would be evicted at once, so it is never added.
        if (buf == null || buf.length > mSizeLimit) {
            return;
        }
        mBuffers.add(buf);
        mCurrentSize += buf.length;
        // The oldest returned buffers go first. For example, with limit 10 holding 4 and 5,
        // returning 3 makes 12, and dropping the 4 leaves 8.
        while (mCurrentSize > mSizeLimit) {
            mCurrentSize -= mBuffers.remove(0).length;
        }
    }
}
