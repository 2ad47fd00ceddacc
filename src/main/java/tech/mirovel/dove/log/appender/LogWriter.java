package tech.mirovel.dove.log.appender;

/**
 * <pre>
 * Comment:LogWriter.java
 * </pre>
 */
public interface LogWriter {

    /**
     *
     * @param tag tag标示点
     * @param msg 信息
     */
    public void writeLogToFile(String tag, String msg);
}
