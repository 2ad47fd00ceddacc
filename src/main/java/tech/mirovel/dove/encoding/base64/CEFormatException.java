/*
 * Checked IOException subtype that carries only a message.
 */
package tech.mirovel.dove.encoding.base64;

import java.io.IOException;

public class CEFormatException
        extends IOException {

    public CEFormatException(final String message) {
        super(message);
    }

}
