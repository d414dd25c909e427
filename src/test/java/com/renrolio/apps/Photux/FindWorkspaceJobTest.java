package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: a workspace one level below --path is found (see SyncAndStartJobTest); one that lacks an
 * entry, or lies in the trash, is passed over for the one in the home folder.
 */
class FindWorkspaceJobTest {

    @TempDir
    File base;

    private String startedWith(StandIns standIns, File workspace, File path) throws Exception {
        List<String> args = StarterProcess.editorArgs(base, null, workspace, "--path", path.toString(), "-f", standIns.proxy());
        return new File(StarterProcess.after(args, "--path")).getCanonicalPath();
    }

    @Test
    void incompleteOrTrashedWorkspacesAreNotTaken() throws Exception {
        File server = new File(base, "server");
        StandIns.buildEditorJar(new File(server, "updates/LayoutEditor.jar"));
        File home = new File(base, "home/user");
        File inHome = StarterProcess.makeWorkspace(new File(home, "PHOTUX"), "");
        File lacking = StarterProcess.makeWorkspace(new File(base, "elsewhere/PHOTUX"), "");
        new File(lacking, "work").delete();
        File trash = new File(home, ".local/share/Trash/files");
        StarterProcess.makeWorkspace(new File(trash, "PHOTUX"), "");

        StandIns standIns = new StandIns(server);
        try {
            assertEquals(inHome.getCanonicalPath(), startedWith(standIns, inHome, lacking.getParentFile()));
            assertEquals(inHome.getCanonicalPath(), startedWith(standIns, inHome, trash));
        } finally {
            standIns.stop();
        }
    }
}
