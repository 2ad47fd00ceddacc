package tech.mirovel.dove.http;

import java.util.Map;

import tech.mirovel.dove.http.exe.HttpExeAsyncCallBack;

/**
 * 真正的网络请求实现
 *
 */
public abstract class HttpClientBase {
    public static final int TIMEOUT = 15000;// 链接时间
    public static final int TIMEOUT_READ = 20000;// 读取时间
    public static final int TIMEOUT_WRITE = 20000;// 写数据时间
    public static final String Encoding = "UTF-8";// 数据统一编码utf-8

    /**
     * Result of a stream request, with the whole body held in memory together with its length and
     * file name.
     */
    public static final class StreamEntity {
        public int contentLength;
        public byte[] data;
        public String fileName;
    }

    /**
     * http请求方式
     */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    /**
     * 发起数据请求
     *
     * @param url
     * @param method
     * @param requestHeader
     * @param requestBody
     * @return
     */
    public abstract String performStringRequest(String url, int method,
                                                Map<String, String> requestHeader,
                                                Map<String, String> requestBody);

    /**
     * 下载文件
     *
     * @param url
     * @param method
     * @param requestHeader
     * @param requestBody
     * @return
     */
    public abstract StreamEntity performStreamRequest(
            String url,
            int method,
            Map<String, String> requestHeader,
            Map<String, String> requestBody);

    /**
     * 异步发起数据请求
     *
     * @param url
     * @param method
     * @param requestHeader
     * @param requestBody
     * @param callBack
     */
    public abstract void performStringAsyncRequest(
            String url,
            int method,
            Map<String, String> requestHeader,
            Map<String, String> requestBody,
            HttpExeAsyncCallBack callBack);

}
