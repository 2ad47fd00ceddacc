/*
 * Converts between bytes and hex text: each byte becomes two uppercase hex digits, optionally
 * joined by a separator, and hex text is parsed back two characters per byte. Most errors, null
 * input included, are swallowed and yield "" or null; a non-hex character instead raises
 * IllegalArgumentException.
 */
package tech.mirovel.dove.security;

public class HexStringConvert {
    public static String parseByte2HexStr(byte buf[]) {
        try {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buf.length; i++) {
                String hex = Integer.toHexString(buf[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                sb.append(hex.toUpperCase());
            }
            return sb.toString();
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * 将16进制字符串转为换成字节数组
     *
     * @return byte[]
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        try {
            // An empty string returns null rather than an empty array.
            if (hexStr.length() <= 0) {
                return null;
            }
            // An odd length drops the last character, so "ABC" yields the single byte 0xAB.
            byte[] result = new byte[hexStr.length() / 2];

            for (int i = 0; i < hexStr.length() / 2; i++) {
                int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
                int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
                // For example "FF" gives 15*16+15 = 255, which the cast stores as -1.
                result[i] = (byte) (high * 16 + low);
            }
            return result;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a hex string: " + hexStr, e);
        } catch (Exception e) {

        }
        return null;
    }


    public static String parseByte2HexStr(byte buf) {
        try {

            StringBuilder sb = new StringBuilder();

            String hex = Integer.toHexString(buf & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
            return sb.toString();
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * 输出 16拼接（+" "）
     *
     * @param split 拼接时用的分隔符
     */
    public static String parseByte2HexStrWithSplit(byte buf[], String split) {
        // A null separator joins the digits with nothing, matching parseByte2HexStr.
        split = split == null ? "" : split;
        try {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buf.length; i++) {
                String hex = Integer.toHexString(buf[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                if (i != 0) {
                    sb.append(split);
                }
                sb.append(hex);
            }
            // Uppercasing the whole string also changes the separator: bytes 0x0A, 0xFF with "x"
            // give "0AXFF".
            return sb.toString().toUpperCase();
        } catch (Exception e) {

        }
        return "";
    }
}
