package tech.mirovel.dove.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.List;

import tech.mirovel.dove.json.gson.ByteArrayToHexTypeAdapter;
import tech.mirovel.dove.json.gson.ListParameterizedTypeImpl;

/***
 * json 操作类
 *
 *
 */
public class JsonUtil {
    /**
     * One shared Gson instance for all calls. byte[] values, including subtypes, go through
     * ByteArrayToHexTypeAdapter.
     */
    private static Gson sGson;

    static {
        sGson = new GsonBuilder()
                .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToHexTypeAdapter()).create();
    }

    /***
     * 解析对象
     *
     * @param json
     * @param classOfT
     * @return
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return sGson.fromJson(json, classOfT);
    }

    /***
     * 解析对象
     *
     * @param json
     * @param typeOfT
     * @return
     */
    public static <T> T fromJson(String json, Type typeOfT) {
        return sGson.fromJson(json, typeOfT);
    }

    /**
     * The element class is wrapped in a List type built at runtime, because a Class alone cannot
     * express List<T> to Gson.
     */
    public static <T> List<T> fromJsonToList(String json, Class<T> classOfT) {
        Type type = new ListParameterizedTypeImpl(classOfT);
        List<T> list = sGson.fromJson(json, type);
        return list;
    }

    /***
     * 转换为 json 字符串
     *
     * @param object
     * @return
     */
    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

}
