package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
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
        File argsFile = new File(workspace, "editor-args.txt");
        argsFile.delete();
        StarterProcess starter = new StarterProcess(base, "--path", path.toString(), "-f", standIns.proxy());
        starter.awaitFile(argsFile, 90);
        starter.stop();
        List<String> args = Files.readAllLines(argsFile.toPath());
        return new File(args.get(args.indexOf("--path") + 1)).getCanonicalPath();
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
