package tech.mirovel.dove.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import tech.mirovel.dove.util.SystemConst;

class CMDUtilsTest {

    /** Runs through stubs/bin/cmd.exe, which mvn test puts on PATH. */
    @Test
    void cmdRunReturnsOutput() {
        assertEquals("hello" + SystemConst.CR, CMDUtils.cmdRun("echo hello"));
        // much more on the error stream than a pipe holds
        assertEquals("done" + SystemConst.CR, assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> CMDUtils.cmdRun("head -c 1000000 /dev/zero >&2; echo done")));
    }
}
