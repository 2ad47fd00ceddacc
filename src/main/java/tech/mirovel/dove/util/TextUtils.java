/*
 * Compares two CharSequences by their string content, so a StringBuilder can equal a String.
 */
package tech.mirovel.dove.util;

public final class TextUtils {

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
