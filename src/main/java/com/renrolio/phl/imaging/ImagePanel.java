package com.renrolio.phl.imaging;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A JPanel that displays an image as wallpaper.
 */
public class ImagePanel extends JPanel {

	/** image to use as wallpaper */
	private ImageIcon icon;

	/** width across which image is repeated */
	private int tileWidth;

	/** height across which image is repeated */
	private int tileHeight;

	public ImagePanel(ImageIcon icon) {
		// creates panel to display wallpaper image
		updateIcon(icon);
	}

	private void updateIcon(ImageIcon icon) {
		this.icon = icon;
		// With no icon, the preferred and minimum size fall back to 200 by 140.
		if(icon == null) {
			tileWidth = 200;
			tileHeight = 140;
		} else {
			tileWidth = icon.getIconWidth();
			tileHeight = icon.getIconHeight();
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(tileWidth, tileHeight);
	}

	public Dimension getMinimumSize() {
		return new Dimension(tileWidth, tileHeight);
	}

	public void paintComponent(Graphics g) {
		// tiles this icon across this panel's area
		Dimension dim = getSize();
		// Only an opaque panel clears its background; a transparent one lets the parent show
		// between tiles.
		if(isOpaque()) {
			super.paintComponent(g);
		}
		// A zero step would never advance the loops.
		if(icon == null || tileWidth <= 0 || tileHeight <= 0) {
			return;
		}
		// Tiles start at the top left, and the last row and column are clipped. A 150-wide panel
		// with 64-wide tiles paints at x = 0, 64 and 128.
		for(int y = 0; y < dim.height; y += tileHeight) {
			for(int x = 0; x < dim.width; x += tileWidth) {
				icon.paintIcon(this, g, x, y);
			}
		}
	}
}
