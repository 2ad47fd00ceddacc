package tech.mirovel.dove.http.exe;

/**
 * 一次 HTTP 请求的执行方式
 */
public interface HttpExecutor {

    /**
     * 同步请求
     *
     * @return 响应内容
     */
    String exe();

    /**
     * 异步请求，结果交给 callBack
     */
    void exeAsync(HttpExeAsyncCallBack callBack);

    /**
     * 异步请求，不关心结果
     */
    void exeAsync();
}
