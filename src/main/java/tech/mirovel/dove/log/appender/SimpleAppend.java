/*
 * Base class for the appenders that filter by level. Each public log method forwards to its
 * abstract log* hook only when the message's priority is at or above the configured threshold.
 * Subclasses implement only the output. The threshold comes from the constructor or from setLevel,
 * and only setLevel rejects values outside VERBOSE..ASSERT.
 */
package tech.mirovel.dove.log.appender;

import tech.mirovel.dove.log.CLog;
import tech.mirovel.dove.log.CLogAppend;

/**
 * <pre>
 * Comment:SimpleAppend.java
 * 有级别筛选的抽象类实现
 *
 * 日志等级:
 * 1、Verbose （2）
 * 2、Debug（3）
 * 3、Info（4） 提示
 * 4、Warn（5） 警告
 * 5、Error （6）错误
 * </pre>
 */
abstract class SimpleAppend implements CLogAppend {

    /**
     * 日志级别,该级别以上的均可以被输出
     */
    protected int level;

    /**
     * 设置级别
     * @param level
     */
    public SimpleAppend(int level) {
        // Not range-checked here, unlike setLevel; for example, a level of 9 would silently block
        // every method.
        this.level = level;
    }

    @Override
    public void v(String tag, String msg) {
        // With level INFO (4), v (2) and d (3) are dropped, while i, w and both e methods pass.
        if(level <= CLog.VERBOSE){
            logv(tag, msg);
        }
    }

    /**
     *
     * @param tag 标示
     * @param msg 提示内容
     */
    @Override
    public void d(String tag, String msg) {
        if(level <= CLog.DEBUG){
            logd(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg) {
        if(level <= CLog.INFO){
            logi(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg) {
        if(level <= CLog.WARN){
            logw(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if(level <= CLog.ERROR){
            loge(tag, msg);
        }
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if(level <= CLog.ERROR){
            loge(tag, msg, tr);
        }
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        // This parameter shadows the field. It answers true for priorities from the threshold up
        // to ASSERT; with level 4, priority 6 gives true and priority 3 gives false.
        return level >= this.level && level <= CLog.ASSERT;
    }

    @Override
    public void setLevel(int newLevel) {
        // Only 2..7 is accepted; anything else throws and leaves the current level unchanged.
        if (newLevel < CLog.VERBOSE || newLevel > CLog.ASSERT) {
            throw new IllegalArgumentException("Illegal level" + newLevel);
        }
        this.level = newLevel;
    }

    public abstract void logv(String tag, String msg);

    public abstract void logd(String tag, String msg);

    public abstract void logi(String tag, String msg);

    public abstract void logw(String tag, String msg);

    public abstract void loge(String tag, String msg);

    public abstract void loge(String tag, String msg, Throwable tr);
}
