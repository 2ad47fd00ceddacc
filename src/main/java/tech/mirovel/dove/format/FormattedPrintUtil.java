/*
 * Turns a map into text with one key=value line per entry, each ending in the system line
 * separator, sorting keys first when the first key is Comparable.
 */
package tech.mirovel.dove.format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tech.mirovel.dove.util.ParamsEmptyChecker;

/***
 * 将Map按key排序后逐行输出为 key=value,行分隔符使用系统的line separator
 *
 *
 */

public class FormattedPrintUtil {

    @SuppressWarnings({"rawtypes"})
    public static String convert(Map methodTimes) {
        String CR = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        List keys = new ArrayList(methodTimes.keySet());
        // An empty map gives an empty string.
        if (!ParamsEmptyChecker.isEmpty(keys)) {
            // Only the first key is checked, so keys of mixed types can make the sort throw
            // ClassCastException; keys "b","a" give "a=..." then "b=...".
            if (keys.get(0) instanceof Comparable) {
                Collections.sort(keys);
            }
            for (int i = 0; i < keys.size(); i++) {
                Object key = keys.get(i);
                sb.append(key).append("=").append(methodTimes.get(key))
                        .append(CR);
            }
        }
        return sb.toString();
    }
}
