/*
 * File appender that writes through a LogWriter after the level filter in SimpleAppend. Each level
 * method routes to writeLogToFile with its own priority. That method prefixes the tag with a short
 * level marker such as "E/". The marker is looked up from a table indexed by priority minus
 * VERBOSE.
 */
package tech.mirovel.dove.log.appender;

import tech.mirovel.dove.exception.ExceptionToString;
import tech.mirovel.dove.log.CLog;

/**
 * <pre>
 * Comment:FileAppend.java
 * 输出到文件的功能实现
 * </pre>
 */
public final class FileAppend extends SimpleAppend {

    /** 文件写入实现 */
    private LogWriter logWriter;
    /** 类以标示名称打印输出 */
    private final String[] levelTagMap = {
        //VERBOSE
        "V/",
        // DEBUG
        "D/",
        // INFO
        "I/",
        // WARN
        "W/",
        // ERROR
        "E/",
        // ASSERT
        "A/"
    };

    /**
     * 构造函数
     * @param level 初始化的输出级别
     * @param logWriter 文件写入实现
     */
    public FileAppend(int level, LogWriter logWriter) {
        // super(level) must run first, so the level is set before the null check, and the
        // exception is thrown after that.
        super(level);
        this.logWriter = logWriter;
        if(logWriter == null){
            throw new IllegalArgumentException("logWriter 不能为 null");
        }
    }

    /**
     * Priorities outside 2..7 get no marker instead of indexing past the array. For example, ERROR
     * (6) gives index 6-2=4, which is "E/".
     */
    private String getLevelTagMap(int level){
        if(level < CLog.VERBOSE || level > CLog.ASSERT){
            return "";
        }
        return levelTagMap[level - CLog.VERBOSE];
    }

    /**
     * 写文件日志
     * @param level
     * @param tag
     * @param msg
     */
    public final void writeLogToFile(int level, String tag, String msg){
        // The tag "Net" at ERROR becomes "E/Net"; the message is passed on unchanged.
        tag = StringAppend.joinDirect(getLevelTagMap(level), tag);
        logWriter.writeLogToFile(tag, msg);
    }
    @Override
    public final void logv(String tag, String msg) {
        writeLogToFile(CLog.VERBOSE,tag, msg);
    }

    @Override
    public final void logd(String tag, String msg) {
        writeLogToFile(CLog.DEBUG,tag, msg);
    }

    @Override
    public final void logi(String tag, String msg) {
        writeLogToFile(CLog.INFO, tag, msg);
    }

    @Override
    public final void logw(String tag, String msg) {
        writeLogToFile(CLog.WARN,tag, msg);
    }

    @Override
    public final void loge(String tag, String msg) {
        writeLogToFile(CLog.ERROR,tag, msg);
    }

    @Override
    public final void loge(String tag, String msg, Throwable e) {

        // The message and the exception text are joined with a line break.
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        sb.append("\n");
        // The exception is converted to text by ExceptionToString and logged as part of the
        // message, so the writer only ever sees strings.
        sb.append(ExceptionToString.converToStr(e));
        writeLogToFile(CLog.ERROR,tag, sb.toString());
    }
}
