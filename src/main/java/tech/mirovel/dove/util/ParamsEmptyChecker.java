/*
 * Null-or-empty tests: for byte arrays, strings and collections, null and zero length both count
 * as empty.
 */
package tech.mirovel.dove.util;

import java.util.Collection;

public final class ParamsEmptyChecker {

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
