/*
 * Checked exception carrying only a message, outside the IOException hierarchy.
 */
package tech.mirovel.dove.exception;

public class InvalidCipherTextException
        extends Exception {
    public InvalidCipherTextException(String string) {
        super(string);
    }
}
