/*
 * Process-wide singleton that groups named appenders and sends every log call to each of them, in
 * the order they were added. While no appender is registered, calls go to a built-in console
 * appender fixed at DEBUG, so verbose messages are dropped. Per-appender levels are changed by
 * name; the plain setLevel(int) from the interface does nothing here.
 */
package tech.mirovel.dove.log.appender;

import java.util.LinkedHashMap;
import java.util.Map;

import tech.mirovel.dove.log.CLog;
import tech.mirovel.dove.log.CLogAppend;

/**
 * <pre>
 * Comment:ListAppend.java
 * 渠道分组整合
 * </pre>
 */
public final class ListAppend implements CLogAppend {
    /** 需要负责处理的类 */
    private Map<String, CLogAppend> appendMap = new LinkedHashMap<>();

    /** 未添加任何输出时使用的控制台输出 */
    private CLogAppend javaConsoleAppend = new JavaAppend(CLog.DEBUG);

    private ListAppend(){
    }

    /** 单例类文件 */
    private static class SingletonHolder {
        private static final ListAppend INSTANCE = new ListAppend ();
    }
    /** 获取单例 */
    public static ListAppend getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public final boolean isLoggable(String tag, int priority) {
        // Always reports false regardless of tag or priority; filtering happens inside each
        // registered appender.
        return false;
    }

    @Override
    public final void setLevel(int newLevel) {
        // 该功能不再使用
    }

    /**
     * 设置指定输出的级别
     * @param name
     * @param newLevel
     */
    public final void setLevel(String name, int newLevel) {
        CLogAppend cLogAppend = appendMap.get(name);
        // An unknown name is silently ignored, so a level set before its appender is registered is
        // lost.
        if(null != cLogAppend){
            cLogAppend.setLevel(newLevel);
        }
    }

    /**
     * 添加接口实现类
     */
    public final void addAppender(String name, CLogAppend cLogAppend){
        CLogAppend logAppend = appendMap.get(name);

        // The first registration for a name wins; adding another appender under the same name
        // leaves the original in place.
        if(null == logAppend){
            appendMap.put(name, cLogAppend);
        }

    }

    @Override
    public final void v(String tag, String msg) {
        // Once even one appender is registered, the built-in console fallback stops receiving
        // anything.
        if(isAppendListEmpty()){
            javaConsoleAppend.v(tag, msg);
        }

        else{
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.v(tag, msg);
            }
        }
    }

    @Override
    public final void d(String tag, String msg) {
        if(isAppendListEmpty()){
            javaConsoleAppend.d(tag, msg);
        }
        else{
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.d(tag, msg);
            }
        }
    }

    @Override
    public final void i(String tag, String msg) {
        if(isAppendListEmpty()){
            javaConsoleAppend.i(tag, msg);
        }
        else{
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.i(tag, msg);
            }
        }
    }

    @Override
    public final void w(String tag, String msg) {
        if(isAppendListEmpty()){
            javaConsoleAppend.w(tag, msg);
        }

        else{
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.w(tag, msg);
            }
        }
    }

    @Override
    public final void e(String tag, String msg) {
        if(isAppendListEmpty()){
            javaConsoleAppend.e(tag, msg);
        }
        else{
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.e(tag, msg);
            }
        }
    }

    @Override
    public final void e(String tag, String msg, Throwable tr) {
        if(isAppendListEmpty()){
            javaConsoleAppend.e(tag, msg, tr);
        }
        else{
            // The Throwable is forwarded unchanged, so each appender formats it in its own way.
            for(Map.Entry<String,CLogAppend> entry:appendMap.entrySet()){
                CLogAppend cLogAppend = entry.getValue();
                cLogAppend.e(tag, msg, tr);
            }
        }
    }

    /** 判断当前List是否为空 */
    private boolean isAppendListEmpty(){
        // The map is created at construction; the null test is only defensive.
        if(null == appendMap || 0 == appendMap.size()){
            return true;
        }
        return false;
    }
}
