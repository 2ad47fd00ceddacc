package tech.mirovel.dove.http.exe;

/**
 * 异步请求的结果回调，在请求线程上调用，二者只调一个
 */
public interface HttpExeAsyncCallBack {

    /**
     * 请求成功
     *
     * @param response 响应内容
     */
    void onSuccess(String response);

    /**
     * 请求失败（连接、读写出错或服务端返回错误状态）
     *
     * @param e 失败原因
     */
    void onFailure(Exception e);
}
