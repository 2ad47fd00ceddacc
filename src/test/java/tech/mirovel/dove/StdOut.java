/*
 * Captures what a piece of code prints to System.out and returns it as lines. The previous stream
 * is put back in finally, even when the code throws.
 */
package tech.mirovel.dove;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What a demo main prints to System.out, line by line.
 */
public final class StdOut {

    public interface Main {
        void run() throws Exception;
    }

    public static String[] lines(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        // trim drops the trailing newline, so the array has no empty last element. \R splits on
        // any line break, including \n and \r\n.
        return out.toString().trim().split("\\R");
    }
}
