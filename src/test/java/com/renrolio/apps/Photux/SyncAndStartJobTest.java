package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 (sync) and 13 (start the LayoutEditor), end to end through the stand-ins. */
class SyncAndStartJobTest {

    @TempDir
    File base;

    @Test
    void syncsTheEditorAndLibsThenStartsItAndGets304sTheSecondTime() throws Exception {
        // Base time in milliseconds; the server files are stamped at offsets from it, and the
        // newest, alpha.jar at t + 5000, is the value update.dat must hold after the sync.
        long t = 1600000000000L;
        File updates = new File(base, "server/updates");
        File editorJar = new File(updates, "LayoutEditor.jar");
        StandIns.buildEditorJar(editorJar);
        editorJar.setLastModified(t);
        // The synclist mixes a "#" line and a ";" line with two jar names; the assertions below
        // expect only alpha.jar and beta.jar to be synced and listed.
        StandIns.write(new File(updates, "libs/synclist.txt"), "# libs\nalpha.jar\n; old\nbeta.jar\n", t + 1000);
        StandIns.write(new File(updates, "libs/alpha.jar"), "alpha", t + 5000);
        StandIns.write(new File(updates, "libs/beta.jar"), "beta", t + 2000);

        File workspace = StarterProcess.makeWorkspace(new File(base, "home/user/PHOTUX"), "");
        // stale.jar is not on the synclist, so the sync must delete it and leave it out of
        // --starter-libs.
        File stale = StandIns.write(new File(workspace, "libs/stale.jar"), "old", t);

        StandIns standIns = new StandIns(new File(base, "server"));
        try {
            // --path names the workspace's parent, yet the editor must receive the workspace
            // itself; the -f proxy must come back as --firewall.
            List<String> args = StarterProcess.editorArgs(base, null, workspace,
                    "--path", workspace.getParent(), "-f", standIns.proxy());

            assertArrayEquals(Files.readAllBytes(editorJar.toPath()),
                    Files.readAllBytes(new File(workspace, "LayoutEditor.jar").toPath()));
            assertEquals("alpha", new String(Files.readAllBytes(new File(workspace, "libs/alpha.jar").toPath())));
            assertTrue(new File(workspace, "libs/beta.jar").isFile());
            assertFalse(stale.exists());
            // makeWorkspace wrote "1" into update.dat; after the sync it holds the newest server
            // time, t + 5000, as decimal text.
            assertEquals("" + (t + 5000), new String(Files.readAllBytes(new File(workspace, "update.dat").toPath())));
            String startLog = new String(Files.readAllBytes(new File(workspace, "start.log").toPath()));
            assertTrue(startLog.contains("PHOTUX STARTER Version 0.55") && startLog.contains("Updated "), startLog);
            assertTrue(new File(workspace, "startimage.png").length() > 0);
            assertTrue(new File(workspace, "icons/photux-48.png").length() > 0);

            assertEquals(workspace.getCanonicalPath(), new File(StarterProcess.after(args, "--path")).getCanonicalPath());
            String libs = StarterProcess.after(args, "--starter-libs");
            assertTrue(libs.contains("LayoutEditor.jar") && libs.contains("libs/alpha.jar") && libs.contains("libs/beta.jar")
                    && !libs.contains("stale"), libs);
            assertEquals("update", StarterProcess.after(args, "--starter-sync-main"));
            assertEquals("update", StarterProcess.after(args, "--starter-sync-libs"));
            assertEquals(standIns.proxy(), StarterProcess.after(args, "--firewall"));

            // Nothing changed on the server, so both conditional requests are answered 304 and the
            // editor is told "no update".
            args = StarterProcess.editorArgs(base, null, workspace, "--path", workspace.getParent(), "-f", standIns.proxy());
            assertEquals("no update", StarterProcess.after(args, "--starter-sync-main"));
            assertEquals("no update", StarterProcess.after(args, "--starter-sync-libs"));
            String log = standIns.log();
            assertTrue(log.contains("/updates/LayoutEditor.jar 304") && log.contains("/updates/libs/synclist.txt 304"), log);
        } finally {
            standIns.stop();
        }
    }
}
