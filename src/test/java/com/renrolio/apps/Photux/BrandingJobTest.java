/*
 * Puts a startup.conf naming the keyword acme into a branding folder, adds a start image and four
 * icons named after that keyword, and places a keyword-suffixed editor jar on the update server.
 * It then prepares a workspace and runs the starter through StarterProcess.editorArgs. The
 * assertions check the files copied into the workspace and the arguments handed to the editor. The
 * server process started by StandIns is stopped in a finally block, so it also ends when an
 * assertion fails.
 */
package com.renrolio.apps.Photux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 9 (prepare the workspace) and 15 (branding): a startup.conf beside Photux.class names the
 * keyword; the start image, icons and vendor jar follow it.
 */
class BrandingJobTest {

    @TempDir
    File base;

    /**
     * Creates parent folders, writes a blank size-by-size RGB image as PNG and returns the bytes
     * on disk, so later checks can compare copies byte for byte.
     */
    private static byte[] png(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return Files.readAllBytes(file.toPath());
    }

    @Test
    void keywordPicksImagesIconsAndVendorJar() throws Exception {
        File branding = new File(base, "branding");
        File photuxPackage = new File(branding, "com/renrolio/apps/Photux");
        photuxPackage.mkdirs();
        Files.write(new File(photuxPackage, "startup.conf").toPath(),
                "keyword = acme\nfilename = Acme\n".getBytes(StandardCharsets.ISO_8859_1));
        byte[] startImage = png(new File(photuxPackage, "img/acme.png"), 64);
        byte[] icon32 = png(new File(photuxPackage, "img/acme-32.png"), 32);
        // Together with the 32-pixel icon above, this makes four icons: 16, 24, 32 and 48.
        for (int size : new int[] {16, 24, 48}) {
            png(new File(photuxPackage, "img/acme-" + size + ".png"), size);
        }
        // The jar name carries the keyword suffix. The test expects it in the workspace under the
        // plain name LayoutEditor.jar.
        File vendorJar = new File(base, "server/updates/LayoutEditor-acme.jar");
        StandIns.buildEditorJar(vendorJar);

        File workspace = StarterProcess.makeWorkspace(new File(base, "home/user/PHOTUX"), "");
        StandIns standIns = new StandIns(new File(base, "server"));
        try {
            List<String> args = StarterProcess.editorArgs(base, branding, workspace,
                    "-p", workspace.toString(), "-f", standIns.proxy());

            assertArrayEquals(startImage, Files.readAllBytes(new File(workspace, "startimage.png").toPath()));
            assertArrayEquals(icon32, Files.readAllBytes(new File(workspace, "icons/acme-32.png").toPath()));
            // Exactly the four keyword icons, so nothing else may be copied into icons.
            assertEquals(4, new File(workspace, "icons").list().length);
            assertArrayEquals(Files.readAllBytes(vendorJar.toPath()),
                    Files.readAllBytes(new File(workspace, "LayoutEditor.jar").toPath()));
            assertEquals("acme", StarterProcess.after(args, "--exclusive"));
            assertEquals("update", StarterProcess.after(args, "--starter-sync-main"));
            // The update server is reachable here, so the editor must not be started in offline
            // mode.
            assertFalse(args.contains("--offline"));
        } finally {
            standIns.stop();
        }
    }
}
