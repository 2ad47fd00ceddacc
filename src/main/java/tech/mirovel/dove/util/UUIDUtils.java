/*
 * Returns a random UUID in its 36-character dashed text form.
 */
package tech.mirovel.dove.util;

import java.util.UUID;

public final class UUIDUtils {

    public static String createUUID() {
        return UUID.randomUUID().toString();
    }
}
