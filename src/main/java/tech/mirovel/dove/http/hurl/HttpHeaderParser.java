/*
 * Flattens HttpURLConnection's multi-valued header map into one string per header name.
 */
package tech.mirovel.dove.http.hurl;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpHeaderParser {

    /**
     * 把 HttpURLConnection 的响应头转为名字不分大小写的 Map，同名多值以 ", " 连接；
     * 状态行（名字为 null）不收
     */
    public static Map<String, String> toHeaderMap(Map<String, List<String>> headers) {
        // CASE_INSENSITIVE_ORDER lets a lookup such as Content-Disposition match any casing the
        // server sent. Null headers yield an empty map, not null.
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers == null) {
            return result;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result.put(entry.getKey(), String.join(", ", entry.getValue()));
            }
        }
        return result;
    }
}
