/*
 * Holds the platform line separator, read once from system properties.
 */
package tech.mirovel.dove.constant;

public final class CommonConstant {

	public static final String CR = System.getProperty("line.separator");

}
