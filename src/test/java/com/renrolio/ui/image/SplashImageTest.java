/*
 * Checks two image cases: an icon whose file sits in a folder with a space in its name loads at
 * its real size, and an image panel given undecodable bytes still paints within five seconds.
 */
package com.renrolio.ui.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.renrolio.phl.icon.IconLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The images of the splash and the dialogs (jobs 6, 9 and 15). */
class SplashImageTest {

    @TempDir
    File dir;

    @Test
    void anIconInAFolderWithASpaceIsLoaded() throws Exception {
        // The space becomes %20 in the URL built by toURI, so the loader is handed an encoded
        // path.
        File icon = new File(dir, "Photux Workspace/icon.png");
        icon.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(3, 4, BufferedImage.TYPE_INT_ARGB), "png", icon);
        ImageIcon loaded = IconLoader.loadIcon(icon.toURI().toURL());
        assertEquals(3, loaded.getIconWidth());
        assertEquals(4, loaded.getIconHeight());
    }

    @Test
    void aSplashImageThatDidNotLoadPaintsWithoutHanging() {
        // Three bytes are no valid image, so the icon has no usable picture to draw.
        final ImagePanel panel = new ImagePanel(new ImageIcon(new byte[] {1, 2, 3}));
        panel.setSize(40, 30);
        final BufferedImage screen = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Painting runs on another thread, and the test fails after five seconds rather than
        // hanging forever.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> panel.paint(screen.getGraphics()));
    }
}
