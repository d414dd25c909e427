package com.renrolio.phl.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.StandIns;
import com.renrolio.phl.ui.dialogs.defect.DefectInternetRetryDialog;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: the online check through the starter's proxy setting, and the retry dialog. */
class OnlineCheckJobTest {

    @TempDir
    File dir;

    /**
     * Taken when JUnit creates the instance for each test, so each test restores the selector that
     * was in place before it.
     */
    private final ProxySelector oldSelector = ProxySelector.getDefault();

    @AfterEach
    void restoreProxySelector() {
        ProxySelector.setDefault(oldSelector);
    }

    @Test
    void onlineWhenTheUpdateServerAnswersOfflineWhenNothingListens() throws Exception {
        StandIns standIns = new StandIns(dir);
        try {
            StandIns.useProxy(standIns.proxy());
            assertTrue(new OnlineChecker().checkOnline());
        } finally {
            standIns.stop();
        }
        // The selector still points at the stopped proxy, so the request fails within the
        // one-second timeout and the check gives offline.
        OnlineChecker offline = new OnlineChecker("conf.sync-server.example", 80);
        offline.setTimeoutSeconds(1);
        assertFalse(offline.checkOnline());
    }

    @Test
    void anAuthorizationRequiredAnswerCountsAsOnline() throws Exception {
        // Port 0 picks a free port; the thread serves one connection as the proxy and answers 401
        // with an empty body.
        final ServerSocket server = new ServerSocket(0);
        Thread answering = new Thread() {
            public void run() {
                try (Socket socket = server.accept()) {
                    // The request is read once and not parsed, so the answer follows whatever
                    // arrives first.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // the check ends with offline
                }
            }
        };
        answering.start();
        try {
            StandIns.useProxy("http://127.0.0.1:" + server.getLocalPort());
            // The request for the example host goes to the local socket through the selector, so
            // that host never has to resolve.
            OnlineChecker checker = new OnlineChecker("conf.sync-server.example", 80);
            checker.setTimeoutSeconds(5);
            assertTrue(checker.checkOnline());
        } finally {
            // Closing the server socket also ends a pending accept if the checker never connected,
            // so the thread ends.
            server.close();
        }
    }

    private static boolean retryDialogConfirmed(String button) throws Exception {
        // A Callable, so the Future carries isConfirmed back to the test thread.
        Future<Boolean> shown = Dialogs.show(new Callable<Boolean>() {
            public Boolean call() {
                DefectInternetRetryDialog askRetry = new DefectInternetRetryDialog();
                askRetry.show();
                return askRetry.isConfirmed();
            }
        });
        Dialog dialog = Dialogs.await();
        assertTrue(Dialogs.text(dialog).contains("press Retry"), Dialogs.text(dialog));
        Dialogs.press(dialog, button);
        return shown.get();
    }

    @Test
    void retryTriesAgainAndCancelEndsTheFirstInstall() throws Exception {
        // The starter throws "Not online for first install." when the dialog is not confirmed.
        assertTrue(retryDialogConfirmed("Retry"));
        assertFalse(retryDialogConfirmed("Cancel"));
    }
}
