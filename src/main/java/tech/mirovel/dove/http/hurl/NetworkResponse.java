/*
 * A plain holder: the constructor stores the given body bytes and header map as they are, without
 * copying.
 */
package tech.mirovel.dove.http.hurl;

import java.util.Map;

/**
 * 已读入内存的响应体及响应头
 */
public class NetworkResponse {
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(byte[] data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }
}
