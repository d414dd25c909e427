package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrolio.testing.Dialogs;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: no update server reachable and a LayoutEditor.jar under 1000 bytes. */
class IncompleteJobTest {

    @TempDir
    File base;

    @Test
    void showsTheIncompleteNoticeAndEndsWithOne() throws Exception {
        // A socket bound to port 0 gets a free port and is then closed, so no server listens at
        // the address given with -f.
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        File workspace = StarterProcess.makeWorkspace(new File(base, "home/user/PHOTUX"), "too small");
        StarterProcess starter = new StarterProcess(base, "-p", workspace.toString(), "-f", "http://127.0.0.1:" + closedPort);
        // Up to 60 rounds, 2 seconds apart, confirm the notice while the process is alive. The
        // loop stops early once it exits.
        for (int i = 0; i < 60 && starter.process.isAlive(); i++) {
            Thread.sleep(2000);
            Dialogs.confirmNoticeInTheMiddle();
        }
        assertEquals(1, starter.waitFor(10));
    }
}
