/*
 * Formats timestamps with SimpleDateFormat instances held per thread, one ThreadLocal per pattern,
 * so concurrent callers never share a formatter's mutable state. Each ThreadLocal builds its
 * formatter on a thread's first get() and reuses it for that thread afterwards. compactTimestamp
 * is the public entry point, and RequestSigner uses its result as the request timestamp.
 */
package mirovel.kms;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtil {

    // SimpleDateFormat 非线程安全 ---> Not thread-safe
    private static final ThreadLocal<SimpleDateFormat> shortFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> longFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> compactFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmss");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> ultraCompactFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> storageDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> storageDayFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM");
        }
    };

    private static final ThreadLocal<SimpleDateFormat> storageSecondFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
    };

    /**
     * Uses the calling thread's compact formatter in the default time zone. The result has no
     * separators, so such strings sort lexically in time order.
     */
    public static String compactTimestamp() {
        return compactFormat.get().format(new Date());
    }
}
