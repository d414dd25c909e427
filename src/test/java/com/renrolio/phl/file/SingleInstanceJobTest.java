package com.renrolio.phl.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.dialogs.AlreadyRunningDialog;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: the starter's photux.lock in the temp folder, and the notice a second start shows. */
class SingleInstanceJobTest {

    @TempDir
    File tmp;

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
        assertTrue(new LockFile("photux.lock", 3 * 60 * 1000).acquire());
        assertFalse(new LockFile("photux.lock", 3 * 60 * 1000).acquire());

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

    @Test
    void expiredCorruptOrFarFutureLocksCountAsFree() throws Exception {
        lockFile("{42|" + (System.currentTimeMillis() - 1000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        lockFile("{42;" + (System.currentTimeMillis() + 60000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        lockFile("{42|" + (System.currentTimeMillis() + 25L * 60 * 60 * 1000) + "}");
        assertTrue(new LockFile("photux.lock", 60000).acquire());

        lockFile("{42|" + (System.currentTimeMillis() + 23L * 60 * 60 * 1000) + "}");
        assertFalse(new LockFile("photux.lock", 60000).acquire());
    }
}
