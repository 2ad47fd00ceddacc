package tech.mirovel.dove.log.appender;

/**
 * <pre>
 * Comment:ListAppendName.java
 * 渠道分组名称
 * </pre>
 */
public interface ListAppendName {
    /** 控制台输出 */
    public final static String CONSOLE = "console";
    /** 文件输出 */
    public final static String FILE = "file";
    /** 腾讯Bugly */
    public final static String BUGLY = "bugly";

}
