package com.renrolio.phl.file;

import java.io.File;

/**
 * Take an arbitrary file,
 * and return the directory it actually is.
 */
public class DirectoryResolver {

    /**
     * Given a file or a directory, return the
     * directory that it represents.
     * If no ancestor is a directory, the top-most path is returned.
     */
    public static File findExistingDirectory(File givenFile) {
        if (givenFile == null) {
            return null;
        }

        File directory = givenFile;
        do {
            try {
                // isDirectory is false for missing paths, so the walk climbs to the first existing
                // ancestor.
                if (directory.isDirectory()) {
                    return directory;
                }
            }
            catch (Exception ouch) {
                // If the check itself throws, the path that could not be checked is returned.
                return directory;  // don't do anything, the directory is bogus or not allowed
            }
            File up1 = directory.getParentFile();
            if (up1 == null) {
                // With no existing directory, the top segment is returned: "x/y/z" gives "x".
                return directory; // return the top-level path
            }
            directory = up1;
        } while (true);
    }

}
