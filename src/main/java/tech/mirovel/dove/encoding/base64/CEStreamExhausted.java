/*
 * Checked IOException subtype with no message, catchable on its own.
 */
package tech.mirovel.dove.encoding.base64;

import java.io.IOException;

public class CEStreamExhausted
        extends IOException {

    public CEStreamExhausted() {
        super();
    }

}
