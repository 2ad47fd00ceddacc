/*
 * Wraps one shared Gson instance for turning objects into JSON text and back. Every static method
 * delegates to that instance. The list variant first builds a List<T> type description, so Gson
 * knows the element class at run time.
 */
package tech.mirovel.dove.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import tech.mirovel.dove.json.gson.ByteArrayToHexTypeAdapter;

public class JsonUtil {

    /** 统一配置 */
    private static final Gson sGson = new GsonBuilder()
            // 禁止转义html标签
            .disableHtmlEscaping()
            // 处理byte[]类型
            .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToHexTypeAdapter()).create();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return sGson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return sGson.fromJson(json, typeOfT);
    }

    public static <T> List<T> fromJsonToList(String json, Class<T> classOfT) {
        // Passing only classOfT would lose the element type to erasure; this describes
        // List<classOfT>, so each array item is read as a classOfT.
        ParameterizedTypeImpl pt = new ParameterizedTypeImpl(classOfT);
        return sGson.fromJson(json, pt);
    }

    public static String toJson(Object src) {
        return sGson.toJson(src);
    }

    /** List<clazz> 的类型描述 */
    private static class ParameterizedTypeImpl implements ParameterizedType {
        Class clazz;

        public ParameterizedTypeImpl(Class clz) {
            clazz = clz;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{clazz};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            // List is a top-level interface, so there is no enclosing type to report.
            return null;
        }
    }
}
