/*
 * Carries a response from the connection to the code that reads it. The body stream is neither
 * read nor closed here, so whoever consumes getContent must handle it. The headers are the
 * connection's raw multi-valued map.
 */
package tech.mirovel.dove.http.hurl;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 一次 HTTP 响应：响应体的流、长度（未知为 -1）和响应头
 */
public class HttpResponse {
    private final InputStream content;
    private final int contentLength;
    private final Map<String, List<String>> headers;

    public HttpResponse(InputStream content, int contentLength, Map<String, List<String>> headers) {
        this.content = content;
        this.contentLength = contentLength;
        this.headers = headers;
    }

    public InputStream getContent() {
        return content;
    }

    public int getContentLength() {
        return contentLength;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
