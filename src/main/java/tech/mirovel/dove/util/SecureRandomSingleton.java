/*
 * Holds one SecureRandom, created at class load and handed to every caller.
 */
package tech.mirovel.dove.util;

import java.security.SecureRandom;

public final class SecureRandomSingleton {
    private static final SecureRandom INSTANCE = new SecureRandom();

    public static SecureRandom getInstance() {
        return INSTANCE;
    }
}
