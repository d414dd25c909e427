package com.renrolio.phl.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renrolio.apps.Photux.dialogs.Messages;
import com.renrolio.phl.dialog.OkCancelDialog;
import com.renrolio.phl.dialog.filechooser.FileSelector;
import com.renrolio.phl.ui.dialogs.defect.DefectInternetRetryDialog;
import com.renrolio.phl.ui.dialogs.diskfull.DiscFullDialog;

import java.io.File;

import org.junit.jupiter.api.Test;

class MessageBundlesTest {

    private static void assertResolves(LocalizedMessages messages, String... keys) {
        for (String key : keys) {
            String text = messages.getMessage(key);
            assertFalse(text.contains("{" + key + "}"), key + " is missing");
        }
    }

    @Test
    void everyKeyTheDialogsAskForResolves() {
        assertResolves(new Messages(), "AlreadyRunning.title", "AlreadyRunning.info",
                "IncompleteError.title", "IncompleteError.info", "JavaTooOld.title", "OnlineError.title",
                "CreateWorkspaceError.title", "InstallChoice.title", "InstallChoice.install",
                "InstallChoice.cancel", "InstallChoice.choosedir", "InstallChoice.label.basedir",
                "InstallChoice.label.network", "InstallChoice.check.desktop", "InstallChoice.check.startmenu",
                "InstallChoice.tab.basedir", "InstallChoice.tab.network");
        assertResolves(new LocalizedMessages(OkCancelDialog.class), "BasicDialog.ok", "BasicDialog.cancel");
        assertResolves(new LocalizedMessages(FileSelector.class), "Title.Window", "Label.Preview");
        assertResolves(new LocalizedMessages(DefectInternetRetryDialog.class), "DefectInternetRetryDialog.title",
                "DefectInternetRetryDialog.retry", "DefectInternetRetryDialog.question");
        LocalizedMessages discFull = new LocalizedMessages(DiscFullDialog.class);
        assertFalse(discFull.createMessage("DiscFullDialog.title").toString().startsWith("{"));
        assertFalse(discFull.createMessage("DiscFullDialog.info").toString().startsWith("{"));
    }

    @Test
    void placeholdersAreFilled() {
        Messages messages = new Messages();
        String workspace = messages.createMessage("CreateWorkspaceError.info")
                .withArg("workdir", new File("/data/PHOTUX")).withArg("error", "read-only").toString();
        assertEquals(true, workspace.contains(new File("/data/PHOTUX").toString()) && workspace.contains("read-only"),
                workspace);
        String javaTooOld = messages.getMessage("JavaTooOld.info", "1.4", "1.5");
        assertEquals(true, javaTooOld.indexOf("1.4") >= 0 && javaTooOld.indexOf("1.4") < javaTooOld.indexOf("1.5"),
                javaTooOld);
        assertEquals(true, messages.getMessage("OnlineError.info", "no route").contains("no route"));
    }
}
