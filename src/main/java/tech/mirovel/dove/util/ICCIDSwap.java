package tech.mirovel.dove.util;

public class ICCIDSwap {

    /**
     * Swaps each pair of adjacent characters of the ICCID
     */
    public static String swap(String iccid) {
        // Expects an even length: an odd length makes charAt(i + 1) run past the end. "8944"
        // becomes "9844".
        if (ParamsEmptyChecker.isEmpty(iccid)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < iccid.length(); i += 2) {
            sb.append(iccid.charAt(i + 1));
            sb.append(iccid.charAt(i));
        }
        return sb.toString();
    }

}
