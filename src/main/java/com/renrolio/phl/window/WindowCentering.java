/*
 * Places an AWT window at the middle of the screen, either over the whole screen or only over the
 * area left after screen insets such as a taskbar. Both methods use the window's current size, so
 * size it before calling.
 */
package com.renrolio.phl.window;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

public class WindowCentering {

    /**
     * Centers the given window on the screen, taking the screen insets into account.
     * @param window window to center
     */
    public static void centerWithInsets(Window window) {
        Insets in;
        Toolkit tk;
        Dimension dim;

        int scrWidth, scrHeight;
        int boundX, boundY;

        tk = window.getToolkit();
        in = tk.getScreenInsets(window.getGraphicsConfiguration());
        dim = tk.getScreenSize();

        scrWidth  = dim.width;
        scrHeight = dim.height;

        // With no insets, fall back to centering on the full screen size.
        if (in == null) {
            boundX = (scrWidth - window.getWidth()) / 2;
            boundY = (scrHeight - window.getHeight())  / 2;
        } else {
            // Centers within the inset area, then shifts by the left inset; e.g. width 1920, left
            // inset 100, window 800 gives (1820-800)/2+100 = 610.
            boundX = ((scrWidth - (in.left + in.right)) - 
                    window.getWidth()) / 2 + in.left;
            boundY = ((scrHeight - (in.top + in.bottom)) - 
                    window.getHeight())  / 2 + in.top;
        }

        window.setLocation(boundX, boundY);
    }

    public static void centerOnScreen(Window window) {
        final Toolkit toolkit = window.getToolkit();
        final Dimension screenSize = toolkit.getScreenSize();

        // A window larger than the screen gets a negative coordinate.
        window.setLocation((screenSize.width - window.getWidth()) / 2, (screenSize.height - window.getHeight()) / 2);
    }
}
