/*
 * Tests the file helpers the install, workspace and sync use: PathFormatter's normalizing and
 * front-shortening of paths, FileUtils' extension and writes, MimeTypes, WildcardFileFilter,
 * DirectoryChecker's probes and DirectoryFinder's depth-bounded search.
 */
package com.renrolio.phl.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.phl.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file rules that the install, the workspace and the sync rest on. */
class FileRulesTest {

    @TempDir
    File dir;

    @Test
    void synclistEntriesAreNormalizedWithinTheFolder() {
        // ".", empty segments, "b/.." and the trailing slash drop out; a leading slash is removed
        // and a ".." with nothing before it is discarded, so "x/../../y" stays within the folder
        // as "y".
        assertEquals("a/c", PathFormatter.normalize("./a//b/../c/"));
        assertEquals("sub/inner.txt", PathFormatter.normalize("/sub/inner.txt"));
        assertEquals("y", PathFormatter.normalize("x/../../y"));
    }

    @Test
    void longInstallFoldersAreShownShortenedAtTheFront() {
        File folder = new File("/home/user/Documents/some/very/long/folder/name/that/goes/on/PHOTUX");
        // A path longer than the width loses its front to "..."; one shorter, as at width 70,
        // comes back as File.toString.
        String shown = PathFormatter.abbreviate(folder, 40);
        assertTrue(shown.startsWith("...") && shown.endsWith("on/PHOTUX") && shown.length() < 40, shown);
        assertEquals(new File("/home/user/PHOTUX").toString(), PathFormatter.abbreviate(new File("/home/user/PHOTUX"), 70));
        // At width 12 the result is "..." plus the last 9 characters, 12 in all.
        assertEquals("...roperties", PathFormatter.abbreviate(new File("averylongname.properties"), 12));
    }

    @Test
    void theExtensionComesFromTheFileNameAlone() {
        assertEquals("jar", FileUtils.getExtension("/home/user/PHOTUX/libs/demo.jar"));
        // The dot in the folder "libs.v2" does not count; README has no extension, so both calls
        // give null.
        assertEquals(null, FileUtils.getExtension("/home/user/libs.v2/README"));
        assertEquals(null, new MimeTypes(new File("/home/user/libs.v2/README")).getMimeType());
    }

    @Test
    void aFullDiscIsReportedWhenTheLastBytesAreWritten() {
        // On Linux, writes to /dev/full fail with no space left, so both the string write and
        // StreamUtils.copy must pass the IOException on.
        File full = new File("/dev/full");
        assertThrows(IOException.class, () -> FileUtils.writeStringToFile(full, "1600000000000"));
        assertThrows(IOException.class, () -> StreamUtils.copy(new ByteArrayInputStream(new byte[100]), new FileOutputStream(full)));
    }

    @Test
    void vendorJarPatternMatchesCaseInsensitively() {
        // "*" matches any text, but the hyphen is required, case is ignored and nothing may follow
        // ".jar".
        WildcardFileFilter filter = new WildcardFileFilter("LayoutEditor-*.jar");
        assertTrue(filter.accept(new File("LayoutEditor-acme.jar")));
        assertTrue(filter.accept(new File("layouteditor-ACME.JAR")));
        assertFalse(filter.accept(new File("LayoutEditor.jar")));
        assertFalse(filter.accept(new File("LayoutEditor-acme.jar.tmp")));
    }

    @Test
    void workspaceChecksFailForAMissingFolderAndLeaveNoTestFiles() throws Exception {
        // A missing folder throws instead of returning false; on the temp folder both probes
        // (10240 bytes for canAllocate) succeed, and an empty listing shows their probe files are
        // gone.
        assertThrows(IOException.class, () -> DirectoryChecker.isWritable(new File(dir, "missing")));
        assertThrows(IOException.class, () -> DirectoryChecker.canAllocate(new File(dir, "missing"), 10));
        assertTrue(DirectoryChecker.isWritable(dir));
        assertTrue(DirectoryChecker.canAllocate(dir, 10 * 1024));
        assertEquals(0, dir.list().length);
    }

    @Test
    void aDeeperSearchAfterAShallowOneScansTheSameFoldersAgain() throws Exception {
        File workspace = new File(dir, "a/b/PHOTUX");
        workspace.mkdirs();
        // Matches only folders named PHOTUX, which here sits three levels below dir; with 1 as the
        // third argument the search finds nothing, and with 3 on the same finder it finds it.
        DirectoryFinder finder = new DirectoryFinder(0, 1) {
            public boolean isMatch(File directory) {
                return directory.getName().equals("PHOTUX");
            }
        };
        assertEquals(null, finder.searchFrom(dir, 0, 1));
        assertEquals(workspace, finder.searchFrom(dir, 0, 3));
    }
}
