/*
 * Runs one synchronous HTTP request through HttpURLConnectionClient using the URL, method code,
 * headers and body given at construction, logging the request, response and elapsed time. exe
 * builds its log text as it goes and returns the response, or on any exception logs the error and
 * returns an empty string; the debug log in finally is written either way. Asynchronous execution
 * is not supported: both exeAsync forms throw UnsupportedOperationException.
 */
package tech.mirovel.dove.http.exe;

import java.util.HashMap;
import java.util.Map;

import tech.mirovel.dove.constant.CommonConstant;
import tech.mirovel.dove.http.hurl.HttpURLConnectionClient;
import tech.mirovel.dove.log.CLog;

/***
 * 封装 HttpURLConnection 命令 方式 HTTP请求
 *
 *
 */

public class HttpURLConnectionExecutor implements HttpExecutor {
    public static final String TAG = "HttpURLConnectionExecutor";
    public String url;
    private int requestMethod;
    private Map<String, String> header;
    private Map<String, String> body;

    public HttpURLConnectionExecutor(String url, int requestMethod,
                                     Map<String, String> header, Map<String, String> body) {
        super();
        this.url = url;
        this.requestMethod = requestMethod;
        this.header = header;
        this.body = body;
        // Null header and body become empty maps, so exe can call body.toString() and pass
        // non-null maps to the client.
        if (header == null) {
            this.header = new HashMap<>();
        }
        if (body == null) {
            this.body = new HashMap<>();
        }
    }

    @Override
    public String exe() {
        // 127 is only an initial capacity; the builder grows as the response is appended.
        StringBuilder logBuilder = new StringBuilder(127);
        try {
            long start = System.currentTimeMillis();
            logBuilder.append("http").append(CommonConstant.CR);
            logBuilder.append("同步请求接口:").append(url).append(CommonConstant.CR);
            logBuilder.append("请求参数:").append(body.toString()).append(CommonConstant.CR);
            String response = new HttpURLConnectionClient().performStringRequest(url, requestMethod, header, body);
            long end = System.currentTimeMillis();
            logBuilder.append("响应结果:").append(response).append(CommonConstant.CR);
            logBuilder.append("响应耗时:").append((end - start)).append("ms").append(CommonConstant.CR);
            return response;
        } catch (Exception e) {
            logBuilder.append(" 发生异常:").append(e.getMessage());
            CLog.e(TAG, logBuilder.toString(), e);
            // On failure the caller gets an empty string, the same value an empty response body
            // would give.
            return "";
        } finally {
            // Runs on both paths, so a failed request is logged twice: once as an error with the
            // exception, then as debug text.
            CLog.d(TAG, logBuilder.toString());
        }
    }

    @Override
    public void exeAsync(HttpExeAsyncCallBack callBack) {
        throw new UnsupportedOperationException("不支持exeAsync操作");
    }

    @Override
    public void exeAsync() {
        // Passes a null callback, so this form throws the same exception.
        this.exeAsync(null);
    }
}
