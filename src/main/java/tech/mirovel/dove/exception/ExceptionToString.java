/*
 * Captures a throwable's full printStackTrace output, with its causes, as a String instead of
 * writing it to stderr.
 */
package tech.mirovel.dove.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionToString {

    /**
     * The throwable's stack trace as text.
     */
    public static String converToStr(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
