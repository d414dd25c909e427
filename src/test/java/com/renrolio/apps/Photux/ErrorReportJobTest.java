/*
 * Tests the error report in two ways. One builds an ErrorReporter in this JVM and reads the
 * dialog's title and text. The other starts the starter with a bad option and clicks the report
 * until the process exits, then expects exit status 1.
 */
package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.phl.system.ErrorReporter;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 14: an uncaught error shows the SYSTEM-ERROR report; closing it ends with exit 1. */
class ErrorReportJobTest {

    @TempDir
    File base;

    @Test
    void reportShowsTheErrorAndItsStackTrace() throws Exception {
        final IOException error = new IOException("Not online for first install.");
        // The modal dialog blocks its constructor, so it is shown through Dialogs.show, and the
        // test keeps the future to wait on later.
        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                new ErrorReporter("PHOTUX Version 0.55", error, "support@example.org");
            }
        });
        final Dialog dialog = Dialogs.await();
        String text = Dialogs.text(dialog);
        assertEquals("SYSTEM-ERROR", dialog.getTitle());
        assertTrue(text.contains("support@example.org"), text);
        // The report is the error text, a blank line and the stack trace, whose first frame is in
        // this class because the exception was created here.
        assertTrue(text.contains("PHOTUX Version 0.55\n\njava.io.IOException: Not online for first install.\n\tat "
                + ErrorReportJobTest.class.getName()), text);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Disposing avoids the Exit button and windowClosing, both of which call
                // System.exit(1) and would end the test JVM.
                dialog.dispose();
            }
        });
        // Returns once setVisible stops blocking after the dispose.
        shown.get();
    }

    @Test
    void starterWithABadOptionEndsWithOneWhenTheReportIsClosed() throws Exception {
        // The path option is given with no value.
        StarterProcess starter = new StarterProcess(base, "-p");
        // The report is 400 x 300 in the middle of the screen, its Exit button at the bottom.
        for (int i = 0; i < 30 && starter.process.isAlive(); i++) {
            Thread.sleep(2000);
            Dialogs.clickAndType(0, 130);
        }
        assertEquals(1, starter.waitFor(10));
    }
}
