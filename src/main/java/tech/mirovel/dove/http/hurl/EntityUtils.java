/*
 * Reads HTTP response bodies into byte arrays and decodes them to strings. The InputStream version
 * copies the stream through a pooled 1024-byte buffer into a PoolingByteArrayOutputStream sized by
 * the content length, then closes the stream and the output. The HttpResponse version wraps it and
 * turns any error into an empty array. The toString overloads decode bytes with the given charset,
 * falling back to the platform default when that charset name is unsupported.
 */
package tech.mirovel.dove.http.hurl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import tech.mirovel.dove.log.CLog;

public class EntityUtils {

    private static final int DEFAULT_POOL_SIZE = 4096;
    public static byte[] inputStreamToBytes(InputStream in, int contentLength) throws IOException {
        // A new pool is made per call, so buffers are not shared between calls.
        ByteArrayPool mPool = new ByteArrayPool(DEFAULT_POOL_SIZE);
        PoolingByteArrayOutputStream bytes = new PoolingByteArrayOutputStream(mPool, contentLength);
        byte[] buffer = null;
        try {
            // A null stream yields an empty array; the finally block still runs.
            if (in == null) {
                return new byte[]{};
            }
            buffer = mPool.getBuf(1024);
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // A close failure is only logged, so the bytes already read are still returned.
                CLog.v("EntityUtils", "Error occurred when closing InputStream");
            }
            mPool.returnBuf(buffer);
            bytes.close();
        }
    }

    /**
     * responseContents is replaced only on success, so any exception is logged and the empty array
     * is returned.
     */
    private static byte[] inputStreamToBytes(HttpResponse httpResponse) {
        byte[] responseContents = new byte[]{};
        try {
            InputStream inputStream = httpResponse.getContent();
            if (inputStream != null) {
                responseContents = inputStreamToBytes(inputStream, httpResponse.getContentLength());
            }
        } catch (Exception e) {
            CLog.e("", e.getMessage(), e);
        }

        return responseContents;
    }

    public static String toString(final HttpResponse response, final String defaultCharset) {

        byte[] responseData = EntityUtils.inputStreamToBytes(response);

        String parsed;
        try {
            Map<String, String> headers = HttpHeaderParser.toHeaderMap(response
                    .getHeaders());
            parsed = new String(responseData, defaultCharset);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default charset.
            parsed = new String(responseData);
        }
        return parsed;
    }

    public static String toString(final NetworkResponse response, final String defaultCharset) {
        String parsed;
        try {
            parsed = new String(response.data, defaultCharset);
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return parsed;
    }
}
