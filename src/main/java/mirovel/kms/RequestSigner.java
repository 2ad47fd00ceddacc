/*
 * Builds a signed, encrypted request body for the KMS. signDataInfo adds appId and a compact
 * timestamp to the caller's map and signs its values in key order with SM4Util's SM3-with-SM4
 * routine. It stores the signature back in the same map, SM4-CBC encrypts that map's JSON, and
 * returns JSON holding only appId and the URL-encoded Base64 ciphertext. The caller's map is
 * changed in place and keeps the three added entries.
 */
package mirovel.kms;

import com.sec.xincipher.simkey.kms.exception.ErrorCodes;
import com.sec.xincipher.simkey.kms.exception.KMSException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.json.JsonUtil;
import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.security.sm4.SM4;
import tech.mirovel.dove.security.sm4.SM4Context;
import tech.mirovel.dove.security.sm4.SM4Util;

public final class RequestSigner {

    /**
     * 数据签名
     *
     * @param params 待签名的参数
     * @param appId  应用id
     * @param key    十六进制的签名密钥
     * @return 包含appId与加密参数的Json字符串
     */
    public static String signDataInfo(
            Map<String, Object> params,
            String appId,
            String key) throws KMSException {

        String timestamp = DateFormatUtil.compactTimestamp();
        params.put("appId", appId);
        params.put("timestamp", timestamp);
        try {
            // TreeMap sorts keys ascending, so the message does not depend on the caller's map
            // order. A null key makes TreeMap throw, which ends in HTTP_CAL_MAC_ERROR.
            Map<String, Object> sortParams = new TreeMap<>(params);
            StringBuilder message = new StringBuilder();
            for (Map.Entry<String, Object> entry : sortParams.entrySet()) {
                Object value = entry.getValue();
                // Values are joined with no separators or key names: strings verbatim, others as
                // JSON. For appId "A", b 1 and timestamp "T", the message is "A1T".
                if (value instanceof String) {
                    message.append(value);
                } else {
                    message.append(JsonUtil.toJson(value));
                }
            }
            String sm3WithSM4Base64 = SM4Util.getSm3WithSM4Base64(message.toString(), key);
            // 拿到签名去更新Map
            params.put("signature", sm3WithSM4Base64);

            Map<String, String> appIdParameter = new LinkedHashMap<>();
            appIdParameter.put("appId", appId);
            // 这个Map就是最后代表签名之后的参数Map了
            String param = JsonUtil.toJson(params);

            // SM4 CBC 加密参数，固定IV
            SM4Context context = new SM4Context();
            // Padded SM4-CBC with the fixed IV below and the same hex key used for the signature,
            // so the key must parse to valid SM4 key bytes.
            context.isPadding = true;
            context.mode = SM4.SM4_ENCRYPT;
            byte[] keyBytes = HexStringConvert.parseHexStr2Byte(key);
            byte[] iv = HexStringConvert.parseHexStr2Byte("92F326B9F1DDB7F55BB29460E4AD27DA");
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(context, keyBytes);
            byte[] encrypted = sm4.sm4_crypt_cbc(context, iv, param.getBytes(StandardCharsets.UTF_8));
            String signparam = Base64NoCR.encodeToStr(encrypted);
            // Removes any whitespace or line breaks from the Base64 text before URL encoding.
            if (signparam != null && signparam.trim().length() > 0) {
                Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
                Matcher matcher = pattern.matcher(signparam);
                signparam = matcher.replaceAll("");
            }
            // 编码之后放到Map当中
            appIdParameter.put("param", URLEncoder.encode(signparam, "UTF-8"));

            return JsonUtil.toJson(appIdParameter);
        } catch (Exception e) {
            System.err.println("signDataInfo 签名出错!" + e.getMessage());
        }
        throw new KMSException(ErrorCodes.HTTP_CAL_MAC_ERROR);

    }
}
