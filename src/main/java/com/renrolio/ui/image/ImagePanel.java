/*
 * Draws an icon repeated edge to edge over the whole panel and sizes itself to one tile. setImage
 * records the icon and its size, using 200 by 140 when there is no icon. The preferred and minimum
 * sizes report that tile size, and paintComponent fills the background when opaque and then
 * repeats the icon in rows and columns.
 */
package com.renrolio.ui.image;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ImagePanel extends JPanel {
    
    private ImageIcon image;
    
    private int tileWidth, tileHeight;
    
    public ImagePanel(final ImageIcon image) {
        setImage(image);
    }
    
    private void setImage(final ImageIcon image) {
        this.image = image;
        if(image == null) {
            tileWidth = 200;
            tileHeight = 140;
        } else {
            tileWidth = image.getIconWidth();
            tileHeight = image.getIconHeight();
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(tileWidth, tileHeight);
    }
    
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(tileWidth, tileHeight);
    }
    
    @Override
    public void paintComponent(final Graphics gr) {
        final Dimension fullSize = getSize();
        if(isOpaque()) {
            super.paintComponent(gr);
        }
        if(image == null || tileWidth <= 0 || tileHeight <= 0) {
            // Without an image, or with one that did not load and so has no size, nothing is
            // drawn beyond the background.
            return;
        }
        // Tile the icon over the whole panel
        for(int yPos = 0; yPos < fullSize.height; yPos+= tileHeight) {
            // Example: a 500 by 300 panel with a 200 by 140 icon paints at x 0, 200, 400 and y 0,
            // 140, 280, nine copies, with the right and bottom ones cut off at the edge.
            for(int xPos = 0; xPos < fullSize.width; xPos+=tileWidth) {
                image.paintIcon(ImagePanel.this, gr, xPos, yPos);
            }
        }
    }
}
