/*
 * Loads Swing icons from URLs after checking that each resource can actually be reached.
 * loadIconWithVariants tries suffixed variant file names first, then the URL itself. As a last
 * resort it falls back to a transparent blank icon of the requested size, which createBlankIcon
 * caches by size in a static table shared by all callers. loadIcon passes no variants and a 10 by
 * 10 fallback, so it never returns null.
 */
package com.renrolio.phl.icon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class IconLoader {
    /**
     * Keyed by width and height joined by a tab, such as "10\t10", holding one blank icon per size
     * for the life of the class.
     */
    private static final Hashtable cache = new Hashtable();
    
    public static ImageIcon loadIcon(URL url) {
        return(loadIconWithVariants(url, null, 10, 10));
    }
    
    /**
     * Variants are inserted before the last dot of the URL text and tried in order; for
     * "icons/open.png" with variant "large", "icons/open_large.png" is checked. The first
     * reachable one wins, and an error on one variant moves on to the next. Null comes back only
     * when width or height is zero or less.
     */
    private static ImageIcon loadIconWithVariants(URL url, String[] variants, int width, int height) {
        if (url != null && variants != null && variants.length > 0) {
            String path = url.toString();
            int indx = path.lastIndexOf(".");
            if (indx > 0) {
                String prefix = path.substring(0, indx);
                String suffix = path.substring(indx);
                for (int i=0; i<variants.length; i++) {
                    try {
                        URL newURL = new URL(prefix + "_" + variants[i] + suffix);
                        if (!isAvailable(newURL)) continue;
                        return(new ImageIcon(newURL));
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        try {
            if (url != null && isAvailable(url)) {
                return(new ImageIcon(url));
            }
        } catch (Exception e) {
            // ignore
        }
        if (width > 0 && height > 0) {
            System.err.println("WARNING unable to load icon at '" + url + "'... skipping");
            return(createBlankIcon(width, height));
        }
        return(null);
    }
    
    private static boolean isAvailable(URL url) {
        // File URLs are checked on disk, with escapes such as %20 decoded; other protocols need
        // the stream opened and closed.
        if ("file".equals(url.getProtocol())) {
            try {
                return(new File(url.toURI()).exists());
            } catch (Exception e) {
                return(new File(url.getFile()).exists());
            }
        }
        try {
            url.openStream().close();
            return(true);
        } catch (Exception e) {
            // ignore
        }
        return(false);
    }
    
    /**
     * A new ARGB image starts with every pixel fully transparent.
     */
    private static ImageIcon createBlankIcon(int width, int height) {
        String key = width + "\t" + height;
        ImageIcon icon = (ImageIcon)cache.get(key);
        if (icon == null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            icon = new ImageIcon(img);
            cache.put(key, icon);
        }
        return(icon);
    }
    
}
