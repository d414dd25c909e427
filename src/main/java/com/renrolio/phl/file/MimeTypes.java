/*
 * Maps a file's extension to a mime type through two static tables, filled once from a properties
 * resource beside this class, that all instances share. Each construction first makes sure the
 * tables are loaded. The constructor then takes the file name's extension, lower-cases it, and
 * looks it up. The type it finds, or null, is kept for getMimeType and toString. Each resource
 * line gives an extension, a mime type and an optional descriptive value. The value is also
 * stored, upper-cased, against the type.
 */
package com.renrolio.phl.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

/**
 * Look up the mime-type of a file by its (lower-cased) extension, using a
 * mapping loaded from a properties resource. Mime information is cached.
 */
public class MimeTypes {

    /**
     * Shortest and longest length of any non-empty descriptive value. The values 999 and 0 make
     * the first such value set both.
     */
    private static int minKeyLength = 999;
    private static int maxKeyLength =   0;

    private static boolean loaded = false;
    /**
     * Keys are upper-cased descriptive values and extensions as written in the resource. Values
     * are mime types.
     */
    private static Hashtable typeByUpperName = new Hashtable();
    private static Hashtable mimeTypesByExtension = new Hashtable();
    {
        // Runs on every construction, before the constructor body. After the first load, the
        // loaded flag makes it return at once.
        ensureMimeTypes();
    }

    /**
     * Holds entries for this instance only. A hit here takes precedence over the shared table.
     */
    private Hashtable overrides = new Hashtable();
    private String mimeType = null;
    private String extension = null;

    /**
     * Given a File, return the appropriate mime-type value.
     */
    public MimeTypes(File file) {
        // Null when the name has no dot, which leaves mimeType null.
        String extension = FileUtils.getFileExtension(file);
        if (extension == null) {
            return;
        }
        // Lookups use lower case, so resource entries written with upper-case extensions are never
        // found.
        extension = extension.toLowerCase();

        if (overrides.size() > 0) {
            mimeType = (String) overrides.get(extension);
        }

        if (mimeType == null) {
            mimeType = (String) mimeTypesByExtension.get(extension);
        }

    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }

    private static synchronized void ensureMimeTypes() {
        if (loaded) {
            return;
        }
        // Set before loading, so a missing or unreadable resource is not retried and the tables
        // stay empty or partly filled.
        loaded = true;

        InputStream inStream = null;
        URL url = null;
        try {
            String className = MimeTypes.class.getName();
            int pos = className.lastIndexOf(".");
            if (pos >= 0) {
                className = className.substring(pos + 1);
            }
            // The name is resolved relative to this class's package, so it finds
            // MimeTypes.properties beside the class.
            url = MimeTypes.class.getResource(className + ".properties");
            if (url == null) {
                System.err.println("FATAL Mime.ensureMimes: unable to load resource '" + className + ".properties" + "' for class '"
                        + MimeTypes.class.getName() + "'.");
                return;
            }
            inStream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Tabs become spaces, so either one separates fields.
                line = line.trim().replace('\t', ' ');
                if (line.length() == 0) {
                    continue;
                }
                {
                    char ch = line.charAt(0);
                    if (ch == '/' || ch == '#') {
                        continue;
                    }
                }
                // For "html text/html HyperText Markup", the extension is "html" and the type is
                // "text/html". The value "HyperText Markup" is stored as "HYPERTEXT MARKUP", and
                // 16 updates the key lengths.
                int offset = line.indexOf(' ');
                if (offset < 0) { // this line is not normal
                    continue;
                }

                String extension = line.substring(0, offset).trim();
                String defn = line.substring(offset+1).trim(); // note: defn not value

                offset = defn.indexOf(' ');
                if (offset < 0) { // no value is okay. No secondary value token.
                    mimeTypesByExtension.put(extension.trim(), defn.trim());
                    continue;
                }
                String type = defn.substring(0, offset).trim();

                mimeTypesByExtension.put(extension, type);

                String value = defn.substring(offset+1).trim();
                int vlen = value.length();
                if (vlen == 0) {
                    continue;
                }

                if (maxKeyLength < vlen) { maxKeyLength = vlen; }
                if (minKeyLength > vlen) { minKeyLength = vlen; }

                typeByUpperName.put(value.toUpperCase(), type);
            }

        } catch (IOException ouch) {
            System.err.println("FATAL Mime.ensureMimes: unable to load resource '" + url + "'.");

        } finally {
            if (inStream != null) try { inStream.close(); } catch (IOException ignore) {}
        }
    }

}
