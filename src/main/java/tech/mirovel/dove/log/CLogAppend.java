package tech.mirovel.dove.log;

/**
 * A log output: CLog's levels, filtered by each output's own level.
 */
public interface CLogAppend {

    boolean isLoggable(String tag, int level);

    void setLevel(int newLevel);

    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);
}
