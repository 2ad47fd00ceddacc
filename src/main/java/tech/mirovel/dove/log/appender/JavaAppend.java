/*
 * Console appender: every level that passes SimpleAppend's filter prints one "tag:msg" line to
 * standard output. The error-with-exception case is the one exception: it prints to standard error
 * and then dumps the stack trace.
 */
package tech.mirovel.dove.log.appender;

import tech.mirovel.dove.log.CLog;

/**
 * <pre>
 * Comment:JavaAppend.java
 * 用于控制台输出的
 * </pre>
 */
public final class JavaAppend extends SimpleAppend {
    /**
     * The level filter reads the inherited level set through the constructor, not this field.
     */
    private int logLevel = CLog.VERBOSE;
    /**
     * 构造函数
     * @param level 初始化的输出级别
     */
    public JavaAppend(int level) {
        super(level);
    }

    @Override
    public final void logv(String tag, String msg) {
        System.out.println(StringAppend.joinDirect(tag, ":", msg));
    }

    @Override
    public final void logd(String tag, String msg) {
        System.out.println(StringAppend.joinDirect(tag, ":", msg));
    }

    @Override
    public final void logi(String tag, String msg) {
        System.out.println(StringAppend.joinDirect(tag, ":", msg));
    }

    @Override
    public final void logw(String tag, String msg) {
        System.out.println(StringAppend.joinDirect(tag, ":", msg));
    }

    @Override
    public final void loge(String tag, String msg) {
        System.out.println(StringAppend.joinDirect(tag, ":", msg));
    }

    @Override
    public final void loge(String tag, String msg, Throwable tr) {
        // printStackTrace() writes to System.err by default, so the message line and the trace go
        // to the same stream.
        System.err.println(StringAppend.joinDirect(tag, ":", msg));
        tr.printStackTrace();
    }

}
