package com.renrolio.phl.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.apps.Photux.StandIns;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the sync, against the update server stand-in reached through the proxy. */
class SynchronizerTest {

    private static final long T = 1600000000000L;
    /** A name that fits the file system, while its '.tmp' download file does not. */
    private static final String LONG = new String(new char[248]).replace('\0', 'a') + ".jar";
    private static ProxySelector oldSelector;
    private static StandIns standIns;

    @TempDir
    static File serverDir;

    @TempDir
    File local;

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static URL url(String path) throws Exception {
        return new URL("http://conf.sync-server.example/" + path);
    }

    @BeforeAll
    static void startServer() throws Exception {
        File root = new File(serverDir, "root");
        StandIns.write(new File(root, "one/top.txt"), "top", T);
        StandIns.write(new File(root, "one/sub/inner.txt"), "inner", T + 3000);
        StandIns.write(new File(root, "one/synclist.txt"), "# comment\n; comment\n// comment\nsub/inner.txt\ntop.txt\n", T + 1000);
        StandIns.write(new File(root, "two/top.txt"), "top", T);
        StandIns.write(new File(root, "two/synclist.txt"), "missing.txt\ntop.txt\n", T);
        StandIns.write(new File(root, "file.txt"), "remote", T);
        StandIns.write(new File(root, "long/" + LONG), "remote", T + 5000);
        standIns = new StandIns(root);
        oldSelector = StandIns.useProxy(standIns.proxy());
    }

    @AfterAll
    static void stopServer() throws Exception {
        ProxySelector.setDefault(oldSelector);
        standIns.stop();
    }

    @Test
    void notModifiedKeepsTheLocalFileAndTheTime() throws Exception {
        File file = StandIns.write(new File(local, "file.txt"), "local", T);
        Synchronizer sync = new Synchronizer(url(""), T + 10000);
        sync.syncFile(file);
        assertEquals("local", read(file));
        assertEquals(-1, sync.getLastModified());
    }

    @Test
    void aForcedFileIsFetchedWhateverItsTime() throws Exception {
        File file = StandIns.write(new File(local, "file.txt"), "local", T);
        Synchronizer sync = new Synchronizer(url(""), T + 10000);
        sync.addForcedFile(file);
        sync.syncFile(file);
        assertEquals("remote", read(file));
        assertEquals(T, sync.getLastModified());
    }

    @Test
    void synclistSkipsCommentsAndCreatesSubFolders() throws Exception {
        Synchronizer sync = new Synchronizer(url(""), 0);
        sync.syncDirectory(local, url("one/"));
        assertEquals("top", read(new File(local, "top.txt")));
        assertEquals("inner", read(new File(local, "sub/inner.txt")));
        assertEquals(2, local.list().length);
        assertEquals(T + 3000, sync.getLastModified());
    }

    @Test
    void aListedFileMissingOnTheServerFailsAfterTheOthersAreFetched() throws Exception {
        Synchronizer sync = new Synchronizer(url(""), 0);
        assertThrows(SynclistException.class, () -> sync.syncDirectory(local, url("two/")));
        assertEquals("top", read(new File(local, "top.txt")));
    }

    @Test
    void aLocalFileThatCannotBeWrittenFailsTheSyncAndIsKept() throws Exception {
        File file = StandIns.write(new File(local, LONG), "local", T);
        Synchronizer sync = new Synchronizer(url(""), T);
        sync.setDeleteMissing(true);
        assertThrows(IOException.class, () -> sync.syncFile(file, url("long/")));
        assertEquals("local", read(file));
    }

    @Test
    void localFilesNotOnTheServerAreDeletedOnlyWhenAsked() throws Exception {
        File stale = StandIns.write(new File(local, "stale.txt"), "old", T);
        Synchronizer keeping = new Synchronizer(url(""), 0);
        keeping.syncDirectory(local, url("one/"));
        assertTrue(stale.exists());
        Synchronizer deleting = new Synchronizer(url(""), 0);
        deleting.setDeleteMissing(true);
        deleting.syncDirectory(local, url("one/"));
        assertFalse(stale.exists());
        assertTrue(new File(local, "top.txt").exists());
    }
}
