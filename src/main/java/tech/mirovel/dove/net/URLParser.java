package tech.mirovel.dove.net;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import tech.mirovel.dove.log.CLog;

/***
 * URL 解析类
 *
 *
 */

public class URLParser {

    /***
     * 获取URL的HOST地址
     *
     * @param url
     * @return
     */
    public static String getHost(String url) {
        // A URL that parses but has no host returns null. Only a syntax error returns the input
        // unchanged.
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (Exception e) {
            CLog.e("URLParser", e.getMessage(), e);
        }
        return url;
    }

    public static Map<String, String> getURLParams(String url) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // Without '?', indexOf gives -1 and the whole string is read as the query, e.g.
            // "a=1&b=2" gives {a=1, b=2}.
            int istart = url.indexOf("?");
            String[] paramString = url.substring(istart + 1).split("&");
            for (int i = 0; i < paramString.length; i++) {
                // A pair without '=' is skipped and "a=" gives an empty value. For "a=1=2", a maps
                // to 1. Values are not URL-decoded.
                String[] param1 = paramString[i].split("=", -1);
                if (param1.length > 1) {
                    params.put(param1[0], param1[1]);
                }
            }
        } catch (Exception e) {
            CLog.e("URLParser", e.getMessage(), e);
        }
        return params;
    }

}
