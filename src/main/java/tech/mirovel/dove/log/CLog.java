/*
 * Static logging facade that forwards every call to the ListAppend singleton, which fans each
 * message out to the registered appenders. The priority constants 2 to 7 use the same numbering as
 * Android's Log levels. They are the values that the appenders compare against when filtering.
 */
package tech.mirovel.dove.log;

import tech.mirovel.dove.log.appender.ListAppend;
import tech.mirovel.dove.log.appender.ListAppendName;

/**
 * <pre>
 * Comment:自定义日志输出
 *
 * 主要是方便于java 运行在 android 环境下，能够输出控制台，输出到外部，bugly等
 *
 * </pre>
 */
public class CLog {

    /**
     * Priority constant; use CLog.v.
     */
    public static final int VERBOSE = 2;

    /**
     * Priority constant; use CLog.d.
     */
    public static final int DEBUG = 3;

    /**
     * Priority constant; use CLog.i.
     */
    public static final int INFO = 4;

    /**
     * Priority constant; use CLog.w.
     */
    public static final int WARN = 5;

    /**
     * Priority constant; use CLog.e.
     */
    public static final int ERROR = 6;

    /**
     * Priority constant.
     */
    public static final int ASSERT = 7;

    /** 日志输出工具区 */
    private static ListAppend sCLogAppend = ListAppend.getInstance();

    /**
     * Changes only the appender registered under ListAppendName.CONSOLE; if none is registered
     * under that name, nothing happens.
     */
    public static void setConsoleLevel(int newLevel) {
        sCLogAppend.setLevel(ListAppendName.CONSOLE, newLevel);
    }

    public static void setFileLevel(int newLevel) {
        sCLogAppend.setLevel(ListAppendName.FILE, newLevel);
    }

    public static void v(String tag, String msg){
        sCLogAppend.v(tag, msg);
    }

    public static void d(String tag, String msg){
        sCLogAppend.d(tag, msg);
    }

    public static void i(String tag, String msg){
        sCLogAppend.i(tag, msg);
    }

    public static void w(String tag, String msg){
        sCLogAppend.w(tag, msg);
    }

    /**
     * The exception's message is glued straight onto msg with no separator, and the Throwable
     * itself is not passed on, so no stack trace is logged.
     */
    public static void w(String tag, String msg, Throwable e){
        sCLogAppend.w(tag, msg + e.getMessage());
    }

    public static void e(String tag, String msg){
        sCLogAppend.e(tag, msg);
    }

    /**
     * Unlike the warning variant, this forwards the Throwable itself, so each appender decides how
     * to render it.
     */
    public static void e(String tag, String msg, Throwable e){
        sCLogAppend.e(tag, msg, e);
    }
}
