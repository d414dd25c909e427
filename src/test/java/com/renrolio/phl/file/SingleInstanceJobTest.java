/*
 * Tests LockFile on "photux.lock", with java.io.tmpdir pointed at a temp folder before each test
 * and restored after it. The cases cover a second acquire being refused, a child JVM whose lock
 * expires and is taken over, and lock texts that count as free because they have expired, cannot
 * be read or lie too far ahead. A second start's AlreadyRunningDialog is checked as well.
 */
package com.renrolio.phl.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.dialogs.AlreadyRunningDialog;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the starter's photux.lock in the temp folder, and the notice a second start shows. */
class SingleInstanceJobTest {

    @TempDir
    File tmp;

    /**
     * Saved so the AfterEach method can restore the property for later tests.
     */
    private String oldTmp;

    @BeforeEach
    void useTempFolder() {
        oldTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.toString());
    }

    @AfterEach
    void restoreTempFolder() {
        System.setProperty("java.io.tmpdir", oldTmp);
    }

    private File lockFile(String text) throws Exception {
        File file = new File(tmp, "photux.lock");
        FileUtils.writeStringToFile(file, text);
        return file;
    }

    @Test
    void aSecondStartIsRefusedWhileTheFirstHoldsTheLock() throws Exception {
        // Time to live 3 * 60 * 1000 = 180000 ms; lookedEarly is created before any lock exists
        // and later sees the lock another instance took, so the state is read when asked, not at
        // construction.
        LockFile lookedEarly = new LockFile("photux.lock", 3 * 60 * 1000);
        assertFalse(lookedEarly.isLocked());
        assertTrue(new LockFile("photux.lock", 3 * 60 * 1000).acquire());
        assertFalse(new LockFile("photux.lock", 3 * 60 * 1000).acquire());
        assertTrue(lookedEarly.isLocked());
        assertFalse(lookedEarly.acquire());

        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                new AlreadyRunningDialog();
            }
        });
        Dialog notice = Dialogs.await();
        assertEquals("Photux is already running", notice.getTitle());
        assertTrue(Dialogs.text(notice).contains("Photux is already running."), Dialogs.text(notice));
        Dialogs.press(notice, "OK");
        shown.get();
    }

    /** A first start in its own JVM: holds the lock for one second, then ends normally when told. */
    public static class FirstStart {
        /**
         * Prints the acquire result for the parent to read, then blocks on stdin until the parent
         * closes it and ends normally.
         */
        public static void main(String[] args) throws Exception {
            System.out.println(new LockFile("photux.lock", 1000).acquire());
            System.in.read();
        }
    }

    @Test
    void anEndingStartLeavesTheLockThatAnotherTookOverAfterExpiry() throws Exception {
        // The class path is relative to the working folder: target/test-classes holds FirstStart,
        // target/classes holds LockFile.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").toString(),
                "-Djava.io.tmpdir=" + tmp, "-cp", "target/test-classes" + File.pathSeparator + "target/classes",
                FirstStart.class.getName()).redirectErrorStream(true).start();
        // "true" means the child holds the lock.
        assertEquals("true", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
        // 1500 ms exceeds the child's 1000 ms time to live, so its lock has expired and can be
        // taken over.
        Thread.sleep(1500);
        assertTrue(new LockFile("photux.lock", 60000).acquire());
        // Closing stdin makes the child's read return -1 and it ends; the lock taken over must
        // stay, so an ending start leaves a lock it no longer owns.
        first.getOutputStream().close();
        first.waitFor();
        assertTrue(new LockFile("photux.lock", 60000).isLocked());
    }

    @Test
    void expiredCorruptOrFarFutureLocksCountAsFree() throws Exception {
        // Written as "{42|millis}": expired by 1000 ms counts as free.
        lockFile("{42|" + (System.currentTimeMillis() - 1000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        // With ";" instead of "|" the text cannot be read and counts as free.
        lockFile("{42;" + (System.currentTimeMillis() + 60000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        // 25 hours ahead counts as free while 23 hours ahead holds, so the cutoff for future
        // expiries lies between the two.
        lockFile("{42|" + (System.currentTimeMillis() + 25L * 60 * 60 * 1000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        lockFile("{42|" + (System.currentTimeMillis() + 23L * 60 * 60 * 1000) + "}");
        assertFalse(new LockFile("photux.lock", 60000).acquire());
    }
}
