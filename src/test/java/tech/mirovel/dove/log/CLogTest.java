/*
 * Checks how CLog routes records through the appenders registered in the ListAppend singleton. A
 * console appender at WARN writes warnings to standard output and errors to standard error. A file
 * appender at INFO writes to log.txt through RollingFileWriter, which moves the content into
 * log.txt.1 once the file is larger than maxFileSize. The appender map and maxFileSize are global,
 * so they are saved first and restored in finally. A second test checks the start and end texts
 * MethodLog builds.
 */
package tech.mirovel.dove.log;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.mirovel.dove.log.appender.FileAppend;
import tech.mirovel.dove.log.appender.JavaAppend;
import tech.mirovel.dove.log.appender.ListAppend;
import tech.mirovel.dove.log.appender.ListAppendName;
import tech.mirovel.dove.log.appender.RollingFileWriter;

class CLogTest {
    @TempDir
    Path dir;

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), UTF_8);
    }

    @Test
    void clogFiltersLevelsToConsoleAndRollingFile() throws Exception {
        // ListAppend is a singleton that keeps the first appender per name: save and restore its map
        Field f = ListAppend.class.getDeclaredField("appendMap");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, CLogAppend> map = (Map<String, CLogAppend>) f.get(ListAppend.getInstance());
        Map<String, CLogAppend> saved = new LinkedHashMap<>(map);
        long savedMax = RollingFileWriter.maxFileSize;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream(), errors = new ByteArrayOutputStream();
        // Emptying the map makes the two appenders added below the only ones used.
        map.clear();
        try {
            System.setOut(new PrintStream(console, true));
            System.setErr(new PrintStream(errors, true));
            ListAppend.getInstance().addAppender(ListAppendName.CONSOLE, new JavaAppend(CLog.WARN));
            ListAppend.getInstance().addAppender(ListAppendName.FILE, new FileAppend(CLog.INFO, new RollingFileWriter(dir.toString())));
            // Debug is below both thresholds, so this text must appear nowhere.
            CLog.d("T", "dropped");
            CLog.i("T", "info");
            CLog.w("T", "warn");
            CLog.e("T", "error", new IllegalStateException("boom"));
            assertFalse(console.toString().contains("info"));
            assertTrue(console.toString().contains("T:warn"));
            assertTrue(errors.toString().contains("T:error") && errors.toString().contains("boom"));

            Path log = dir.resolve("log.txt");
            String text = read(log);
            assertFalse(text.contains("dropped"));
            assertTrue(text.contains("I/T:info") && text.contains("W/T:warn") && text.contains("E/T:error"));
            // Passing text as the message prints the file content if the check fails.
            assertTrue(text.contains("IllegalStateException: boom"), text);

            // Raises only the file threshold; after this a warning no longer reaches the file.
            CLog.setFileLevel(CLog.ERROR);
            CLog.w("T", "late warn");
            assertFalse(read(log).contains("late warn"));

            // The next write sees the oversized file and rolls it: the old records move to
            // log.txt.1, and log.txt starts again with the new record.
            RollingFileWriter.maxFileSize = 100; // the file is already larger
            CLog.e("T", "after roll");
            assertTrue(read(dir.resolve("log.txt.1")).contains("I/T:info"));
            assertTrue(read(log).contains("E/T:after roll"));
            assertFalse(read(log).contains("I/T:info"));
        } finally {
            System.setOut(out);
            System.setErr(err);
            // Puts back the entries saved earlier, in their original order.
            map.clear();
            map.putAll(saved);
            RollingFileWriter.maxFileSize = savedMax;
        }
    }

    @Test
    void methodLogStartAndEndRecords() {
        // The byte array parameter is written as upper-case hex inside the JSON, so {1, 0xAB}
        // becomes "01AB".
        MethodLog log = MethodLog.newMethodLog("KMS", "uuid-1").methodName("enc")
                .setParam("{\"a\":1}").addParam("key", new byte[]{1, (byte) 0xAB});
        String start = log.startHint();
        assertTrue(start.startsWith("KMS接口:enc开始调用==>"), start);
        assertTrue(start.contains("请求参数是:{\"a\":1,\"key\":\"01AB\"}") && start.contains("开始请求标示戳:uuid-1"), start);
        // The result list is serialized as a JSON array.
        String end = log.result(Arrays.asList("x", "y")).end();
        assertTrue(end.startsWith("KMS接口:enc结束调用<==") && end.contains("响应结果是:[\"x\",\"y\"]"), end);
        assertTrue(end.contains("结束请求标示戳:uuid-1") && end.contains("运行耗时(ms):"), end);
        // errorResult writes the exception message after a fixed prefix, and logTime(false) leaves
        // out the duration.
        String err = MethodLog.newMethodLog(null).errorResult(new RuntimeException("bad")).logTime(false).end();
        assertTrue(err.contains("响应结果是:发生异常:bad") && !err.contains("运行耗时"), err);
    }
}
