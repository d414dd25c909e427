package com.renrolio.phl.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The desktop check of the install (job 6) reads the output of 'env' through ShellCommand. */
class ShellCommandTest {

    @Test
    void theWholeOutputIsKeptAfterTheCommandEnds() {
        String output = new ShellCommand("seq 1 30000").getOutput();
        assertEquals(30000, output.split(System.getProperty("line.separator")).length);
        assertTrue(output.endsWith("30000" + System.getProperty("line.separator")));
    }

    @Test
    void aCommandOverItsTimeIsEndedAtOnce() {
        long start = System.currentTimeMillis();
        ShellCommand command = new ShellCommand("sleep 30", null, 1);
        assertTrue(System.currentTimeMillis() - start < 8000, "took " + (System.currentTimeMillis() - start) + " ms");
        assertTrue(command.getErrors().contains("aborted after 1s"), command.getErrors());
    }
}
