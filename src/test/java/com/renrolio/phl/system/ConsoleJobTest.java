package com.renrolio.phl.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Job 2: with -d the starter shows its ConsolePane, which holds everything it prints. */
class ConsoleJobTest {

    @Test
    void whatTheStarterPrintsReachesTheConsoleWindow() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            final ConsolePane console = new ConsolePane();
            console.setAutoScroll(true);
            System.out.println("PHOTUX STARTER Version 0.55");
            System.err.println("Bad proxy url 'x'... skipping");
            final JFrame[] frame = new JFrame[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame[0] = console.showInFrame();
                }
            });
            String text = console.getText();
            assertTrue(frame[0].isShowing());
            assertTrue(text.contains("PHOTUX STARTER Version 0.55\n") && text.contains("Bad proxy url 'x'... skipping"), text);
            frame[0].dispose();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
