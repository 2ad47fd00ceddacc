package tech.mirovel.dove.util;

/**
 * System-related constants
 */
public final class SystemConst {
    /**
     * Line separator
     */
    public static final String CR = System.getProperty("line.separator");

}
