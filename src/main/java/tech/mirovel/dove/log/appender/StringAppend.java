/*
 * Small string helpers that skip null entries. join puts a connector between items. joinDirect
 * simply concatenates them.
 */
package tech.mirovel.dove.log.appender;

/**
 * <pre>
 * Comment:StringAppend.java
 * 代码中使用到的简单便利功能
 * </pre>
 */
public final class StringAppend {
    /**
     * 使用拼接符拼接字符串
     * @param connector 连接符
     * @param strs 数据块
     * @return
     */
    public static String join(String connector, String... strs){
        // 对拼接项进行为空验证
        if(null == strs || 0 == strs.length){
            return "";
        }
        // 对连接符进行为空验证
        if(null == connector){
            // A null connector is treated as empty, so the trailing-trim step below removes
            // nothing.
            connector = "";
        }
        StringBuilder result = new StringBuilder();
        for (String str : strs) {
            // 丢弃为空字符处理
            if(null == str){
                continue;
            }
            // The connector follows every item, including the last, and is trimmed off below. For
            // example, join(",", "a", null, "b") builds "a,b," and returns "a,b".
            result.append(str).append(connector);
        }
        // If every item was null, the result is empty. Its length 0 is then less than the
        // connector's, so "" is returned without a substring call.
        if (result.length() >= connector.length()) {
            return result.toString().substring(0, result.length()  - connector.length());
        } else {
            return result.toString();
        }


    }

    /**
     * 直接拼接字符串
     * @param strs
     * @return
     */
    public static String joinDirect(String... strs){
        // 对拼接项进行为空验证
        if(null == strs || 0 == strs.length){
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (String str : strs) {
            // 丢弃为空字符处理
            if(null == str){
                // Nulls are skipped rather than appended as the text "null".
                continue;
            }
            result.append(str);
        }
        return result.toString();

    }
}
