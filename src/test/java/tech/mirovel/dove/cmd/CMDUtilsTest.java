package tech.mirovel.dove.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import tech.mirovel.dove.util.SystemConst;

class CMDUtilsTest {

    /** Runs through stubs/bin/cmd.exe, which mvn test puts on PATH. */
    @Test
    void cmdRunReturnsOutput() {
        assertEquals("hello" + SystemConst.CR, CMDUtils.cmdRun("echo hello"));
    }
}
