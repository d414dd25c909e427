package com.renrolio.phl.icon;

import com.renrolio.phl.system.CallerLocator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

/**
 * Loads icons from URLs, falling back to cached blank icons when an icon
 * cannot be loaded.
 *
 */
public class IconLoader
{

   /**
    * Cache for blank icons, keyed by their size.
    */
   private static final Hashtable iconCache = new Hashtable();

   /**
    * Load an icon given an URL.
    *
    * @param path URL of the icon.
    */
   public static ImageIcon loadIcon(final URL path)
   {
      // Passes no suffix variants, so the variant search is skipped and a failed load falls back
      // to a shared 10x10 blank icon rather than null.
      return loadVariant(path, null, 10, 10);
   }

   /**
    * Load an icon given an URL, trying the suffixed variants first and
    * falling back to a blank icon of the given size.
    *
    * @param path URL of the icon.
    */
   private static ImageIcon loadVariant(final URL path,
         final String[] iconVariantSuffixes, final int defaultIcon_Width,
         final int defaultIcon_Height)
   {
      // try to find a variant
      if (path != null && iconVariantSuffixes != null && iconVariantSuffixes.length > 0)
      {
         final String pathStr = path.toString();
         // The last dot in the whole URL string splits base from extension; "icons/open.png" with
         // suffix "16" becomes "icons/open_16.png".
         final int extensionPos = pathStr.lastIndexOf(".");

         // A dot at position 0 would leave an empty base name, so only a later dot counts.
         if (extensionPos > 0)
         {
            final String pathStr_NoExt = pathStr.substring(0, extensionPos);
            final String pathExt = pathStr.substring(extensionPos);

            for (int i = 0; i < iconVariantSuffixes.length; ++i)
            {
               // try catch the error which may occur if any code throws an exception.
               try
               {
                  final URL iconURL = new URL(pathStr_NoExt + "_" +
                        iconVariantSuffixes[i] + pathExt);

                  // A missing variant is skipped so the next suffix, and finally the unsuffixed
                  // path, is tried.
                  if (!resourceExists(iconURL))
                  {
                     continue;
                  }

                  return new ImageIcon(iconURL);
               }
               catch (final Exception ex)
               {
                  continue;
               }
            }

            // fall through to default handling
         }

         // fall through
      }

      // try catch the error which may occur if any code throws an exception.
      try
      {
         if (path != null && resourceExists(path))
         {
            return new ImageIcon(path);
         }
      }
      catch (final Exception ex)
      {
         // nothing to do, return to default error message
      }

      // fall through

      final String className = CallerLocator.findCaller(IconLoader.class);
      System.err.println("Unable to load icon at '" + path + "' in " +
            className + " ... skipping");

      // A zero or negative size means the caller gets null instead of a placeholder; BufferedImage
      // rejects such sizes anyway.
      if (defaultIcon_Width > 0 && defaultIcon_Height > 0)
      {
         return createBlankIcon(defaultIcon_Width, defaultIcon_Height);
      }
      else
      {
         return null;
      }

   }

   private static boolean resourceExists(final URL url)
   {
      // File URLs are checked on disk without opening them, with escapes such as %20 decoded;
      // any other protocol is probed by opening and closing a stream.
      if ("file".equals(url.getProtocol()))
      {
         try
         {
            return new File(url.toURI()).exists();
         }
         catch (final Exception e)
         {
            return new File(url.getFile()).exists();
         }
      }
      else
      {
         try
         {
            // opening the stream checks that the resource can be read
            url.openStream().close();
            return true;
         }
         catch (final Exception e)
         {
            return false;
         }
      }
   }

   /**
    * Generates an ImageIcon to be used for spacing instead of a real icon.
    *
    * @param width icon's width.
    * @param height icon's height.
    * @return Transparent ImageIcon object.
    */
   private static ImageIcon createBlankIcon(final int width, final int height)
   {
      // For example, 10 by 10 gives the key "10\t10"; the tab keeps sizes such as 1x23 and 12x3
      // apart.
      final String key = width + "\t" + height;

      ImageIcon blankIcon = (ImageIcon) iconCache.get(key);

      if (blankIcon == null)
      {
         // TYPE_INT_ARGB pixels start with zero alpha, so the icon is fully transparent. One
         // instance is shared by every caller asking for this size.
         blankIcon = new ImageIcon(new BufferedImage(width, height,
               BufferedImage.TYPE_INT_ARGB));
         iconCache.put(key, blankIcon);
      }

      return blankIcon;
   }
}
