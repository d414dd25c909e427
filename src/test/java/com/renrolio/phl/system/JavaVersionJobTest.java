package com.renrolio.phl.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.dialogs.JavaTooOldDialog;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/** Job 4: the starter shows the notice only below Java 1.5. */
class JavaVersionJobTest {

    @Test
    void runningJavaIsAtLeastOnePointEight() {
        assertTrue(JavaVersion.getVersion() >= 1.8f, "" + JavaVersion.getVersion());
    }

    @Test
    void tooOldNoticeNamesBothVersions() throws Exception {
        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                new JavaTooOldDialog("1.4", "1.5");
            }
        });
        Dialog notice = Dialogs.await();
        String text = Dialogs.text(notice);
        assertTrue(text.contains("1.4") && text.contains("Java 1.5"), text);
        Dialogs.press(notice, "OK");
        shown.get();
    }
}
