/*
 * Runs HttpClientBase requests over HttpURLConnection. Each call goes through open, which settles
 * the method, places the parameters in the query string or the body, and writes the body. It then
 * goes through response, whose getInputStream call performs the exchange. IOException is rethrown
 * as UncheckedIOException, and the async variant runs the string request on a new daemon thread.
 */
package tech.mirovel.dove.http.hurl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.mirovel.dove.http.HttpClientBase;
import tech.mirovel.dove.http.exe.HttpExeAsyncCallBack;

/**
 * 基于 java.net.HttpURLConnection 的请求实现。
 * <p>
 * 请求体 Map 对 POST、PUT、PATCH 以表单（application/x-www-form-urlencoded）发送，对其他方式拼在 URL 的查询串上；
 * DEPRECATED_GET_OR_POST 在有请求体时用 POST，否则用 GET。HttpURLConnection 不接受 PATCH，
 * PATCH 以 POST 加 X-HTTP-Method-Override: PATCH 发送。
 * 连接失败、超时或服务端返回 4xx/5xx 时抛出 UncheckedIOException。
 */
public class HttpURLConnectionClient extends HttpClientBase {
    /**
     * open indexes this array by the method constant, so each constant's value must be the
     * position of its verb. PATCH is never looked up, because it is sent as POST.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    /**
     * Captures the filename value, quoted or not, up to a quote or semicolon. For example,
     * attachment; filename="a.txt" yields a.txt.
     */
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    @Override
    public String performStringRequest(String url, int method,
                                       Map<String, String> requestHeader,
                                       Map<String, String> requestBody) {
        try {
            return EntityUtils.toString(response(open(url, method, requestHeader, requestBody)), Encoding);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 整个响应体读入内存；文件名取自 Content-Disposition，没有时取 URL 路径的最后一段
     */
    @Override
    public StreamEntity performStreamRequest(String url, int method,
                                             Map<String, String> requestHeader,
                                             Map<String, String> requestBody) {
        try {
            HttpURLConnection conn = open(url, method, requestHeader, requestBody);
            HttpResponse response = response(conn);
            StreamEntity entity = new StreamEntity();
            // The declared length, -1 when unknown, is passed along. contentLength is then set
            // from the bytes actually read, so it is never -1.
            entity.data = EntityUtils.inputStreamToBytes(response.getContent(), response.getContentLength());
            entity.contentLength = entity.data.length;
            String disposition = HttpHeaderParser.toHeaderMap(response.getHeaders()).get("Content-Disposition");
            Matcher matcher = disposition == null ? null : FILE_NAME.matcher(disposition);
            if (matcher != null && matcher.find()) {
                entity.fileName = matcher.group(1).trim();
            } else {
                // Falls back to the last path segment, so /files/report.pdf gives report.pdf and a
                // path ending in / gives an empty name. getPath leaves out any query string that
                // open appended.
                String path = conn.getURL().getPath();
                entity.fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            return entity;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 在新线程上发起请求，callBack 为 null 时不回调
     */
    @Override
    public void performStringAsyncRequest(final String url, final int method,
                                          final Map<String, String> requestHeader,
                                          final Map<String, String> requestBody,
                                          final HttpExeAsyncCallBack callBack) {
        // Any Exception, UncheckedIOException included, goes to onFailure. The return stops
        // onSuccess from also running, so at most one callback fires.
        Thread thread = new Thread(() -> {
            String response;
            try {
                response = performStringRequest(url, method, requestHeader, requestBody);
            } catch (Exception e) {
                if (callBack != null) {
                    callBack.onFailure(e);
                }
                return;
            }
            if (callBack != null) {
                callBack.onSuccess(response);
            }
        }, "HttpURLConnectionClient-async");
        // A daemon thread, so a pending request does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 打开连接，设好方式、超时、请求头，并写出请求体
     */
    private static HttpURLConnection open(String url, int method,
                                          Map<String, String> requestHeader,
                                          Map<String, String> requestBody) throws IOException {
        if (method == Method.DEPRECATED_GET_OR_POST) {
            // For example, a null or empty body gives GET, and a body with one entry gives POST.
            method = requestBody == null || requestBody.isEmpty() ? Method.GET : Method.POST;
        }
        String params = encodeParams(requestBody);
        boolean hasBody = method == Method.POST || method == Method.PUT || method == Method.PATCH;
        // Methods without a body carry the parameters in the query string, joined with & when url
        // already has a query. For example, /a?x=1 with y=2 becomes /a?x=1&y=2.
        if (!hasBody && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + params;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setUseCaches(false);
        // HttpURLConnection does not accept PATCH as a request method. hasBody is still true, so
        // the form body is written after the override header.
        if (method == Method.PATCH) {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            conn.setRequestMethod(METHODS[method]);
        }
        if (hasBody) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Encoding);
        }
        // Caller headers are set after Content-Type, so a caller's Content-Type replaces the form
        // type.
        if (requestHeader != null) {
            for (Map.Entry<String, String> entry : requestHeader.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (hasBody) {
            // The exact byte length is fixed before writing, so the body is streamed with a
            // Content-Length header and without chunking.
            byte[] data = params.getBytes(Encoding);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        return conn;
    }

    /**
     * 发出请求并取响应；4xx/5xx 时 getInputStream 抛出 IOException
     */
    private static HttpResponse response(HttpURLConnection conn) throws IOException {
        return new HttpResponse(conn.getInputStream(), conn.getContentLength(), conn.getHeaderFields());
    }

    /**
     * name=value&... ，名字和值都按 Encoding 做 URL 编码
     */
    private static String encodeParams(Map<String, String> params) throws IOException {
        // Returns an empty string for a null or empty map, which open checks so that no bare ? is
        // appended.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns spaces into +, so "a b" becomes a+b, and it percent-encodes &,
                // = and non-ASCII bytes in Encoding.
                sb.append(URLEncoder.encode(entry.getKey(), Encoding)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), Encoding));
            }
        }
        return sb.toString();
    }
}
