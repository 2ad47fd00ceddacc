/*
 * Sends signed requests to the KMS server and unwraps its replies. request passes the parameters,
 * appId and appKey to RequestSigner.signDataInfo, reads the JSON it returns as a string map, posts
 * that map as a form to url plus path, and converts the reply's data to the caller's type.
 */
package mirovel.kms;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.sec.xincipher.simkey.kms.exception.CustomError;
import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;

import java.util.Map;

import tech.mirovel.dove.http.HttpClientBase;
import tech.mirovel.dove.http.hurl.HttpURLConnectionClient;
import tech.mirovel.dove.json.JsonUtil;

/**
 * KMS服务端的客户端：请求参数经 RequestSigner.signDataInfo 签名加密，其结果 {appId, param} 以表单 POST 发给服务端。
 * 应答为 {"code":0,"msg":…,"data":…}，code 非 0 即为服务端拒绝。
 */
public final class KmsClient {

    /**
     * One HTTP client per KmsClient, reused by every request.
     */
    private final HttpURLConnectionClient http = new HttpURLConnectionClient();
    private final String url;
    private final String appId;
    private final String appKey;

    /**
     * @param url    服务端地址，如 http://127.0.0.1:8080
     * @param appId  应用id
     * @param appKey 十六进制的应用密钥(SM4)
     */
    public KmsClient(String url, String appId, String appKey) {
        this.url = url;
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * 签名并发送请求
     *
     * @param path   接口路径，如 /user/key
     * @param params 请求参数
     * @param type   应答 data 的类型
     * @return 应答 data
     */
    public <T> T request(String path, Map<String, Object> params, Class<T> type) throws KMSException {
        Map<String, String> form = JsonUtil.fromJson(RequestSigner.signDataInfo(params, appId, appKey),
                new TypeToken<Map<String, String>>() {
                }.getType());
        Answer answer;
        try {
            answer = JsonUtil.fromJson(http.performStringRequest(url + path, HttpClientBase.Method.POST, null, form), Answer.class);
        } catch (RuntimeException e) {
            throw new KMSException(ErrorCodes.HTTP_REQUEST_ERROR.getCode(), e);
        }
        // Only a non-null answer with code 0 passes. A rejection keeps the server's code and msg
        // in the message.
        if (answer == null || answer.code != 0) {
            throw new KMSException(new CustomError(ErrorCodes.HTTP_REQUEST_ERROR.getCode(),
                    answer == null ? "KMS服务端无应答" : "KMS服务端拒绝: " + answer.code + " " + answer.msg));
        }
        // data is held as a JsonElement so it can take any shape; String.valueOf turns it back
        // into JSON text for the second parse into type.
        return JsonUtil.fromJson(String.valueOf(answer.data), type);
    }

    /** 服务端应答 */
    private static final class Answer {
        int code;
        String msg;
        JsonElement data;
    }
}
