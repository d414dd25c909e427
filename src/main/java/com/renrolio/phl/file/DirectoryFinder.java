package com.renrolio.phl.file;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * Scan the filesystem around the given directory, looking for a matching directory.
 * <p>
 * <h4>How to Use</h4>
 * <p>
 * To use, call findDirectory with an existing directory as the starting point. The concept
 * here is that the user has located the program directory, and is now looking for a sibling
 * directory somewhere nearby. We start in the same directory and its descendants, then move
 * up one parent level at a time (up to the configured number of levels above), searching
 * the descendants of each parent. Every directory that we find is examined. If a directory
 * matches then the scanning is immediately halted (successfully).
 * <p>
 * To determine whether there is a 'match', implement the abstract method isMatch in the
 * derived (anonymous) instance.
 * <p>
 *
 */
public abstract class DirectoryFinder {

    /**
     * These defaults are always replaced by the constructor, except timeoutSeconds, which stays at
     * 60 unless setTimeout is called.
     */
    private int parentLevels = 3;
    private int childDepth   = 5;
    private int timeoutSeconds = 60;

    /**
     * Reset at the start of every search, so the timeout counts from the search, not from
     * construction.
     */
    private long startTime = -1L;
    /**
     * Starting at -1 makes the first reportProgress call pass the one-second throttle.
     */
    private long lastReportTime = -1L;

    /**
     * A list of directories already scanned.
     */
    private HashSet visited = new HashSet();

    /**
     * Prepare to search for a particular directory.
     * @param levelsAbove the number of parent levels to search above the starting directory
     * @param levelsBelow the number of levels to search below the starting directory
     */
    public DirectoryFinder(int levelsAbove, int levelsBelow) {
        this.parentLevels = levelsAbove;
        this.childDepth   = levelsBelow;
    }

    /**
     * Restrict search to the number of seconds below.
     * @param timeoutSeconds the number of seconds that the recursive search for directory
     * is allowed to continue before it is considered a failure.
     */
    public void setTimeout(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Run the search for a given directory.
     * <p>
     * If a directory matches the isMatch method for the desired specification,
     * then that directory will be returned.  Otherwise, null is returned because
     * no such directory can be found.
     *
     * @return the first directory found that matches the specification, or null if not found.
     * @exception IOException if any unexpected I/O error occurs.  However, missing directories
     * simply cause the search to continue normally.
     */
    public File findDirectory(File startingHere) throws IOException {
        // Uses the level limits given to the constructor.
        return searchUpwards(startingHere, parentLevels, childDepth);
    }

    /**
     * Run the search for a given directory.
     * <p>
     * If a directory matches the isMatch method for the desired specification,
     * then that directory will be returned.  Otherwise, null is returned because
     * no such directory can be found.
     *
     * @param startingHere the initial directory starting point for searching
     * @param levelsAbove the number of levels to search above startingHere
     * @param levelsBelow the number of levels to search below startingHere
     * @return the first directory found that matches the specification, or null if not found.
     * @exception IOException if any unexpected I/O error occurs.  However, missing directories
     * simply cause the search to continue normally.
     */
    public File searchFrom(File startingHere, int levelsAbove, int levelsBelow) throws IOException {
        return searchUpwards(startingHere, levelsAbove, levelsBelow);
    }

    /**
     * Search upwards from the given directory.
     *
     * @param startingHere the first directory to scan
     * @param levelsAbove the depth limit when searching
     * @param childDepth the desired depth
     * @exception IOException if any unexpected I/O error occurs.  However, missing directories
     * simply cause the search to continue normally.
     */
    private File searchUpwards(File startingHere, int levelsAbove, int childDepth) throws IOException {

        // Each search starts with an empty visited set, so a later, deeper search on the same
        // instance scans again the directories that an earlier, shallower one passed.
        visited.clear();
        startTime = System.currentTimeMillis();
        if (startingHere == null || startingHere.isDirectory() == false) {
            return null; // illegal starting point
        }

        // The start is tested before its children, so it wins over any match below it.
        if (isMatch(startingHere)) {
            return startingHere;  // trivial success
        }

        // search sideways and down the chosen hierarchy...
        File match = searchDirectory(levelsAbove, startingHere, childDepth);
        if (match != null) {
            return match;
        }

        // Marking the start keeps the parent's scan from descending into it again.
        visited.add(startingHere);
        File directory = startingHere;
        while ((directory = directory.getParentFile()) != null) {
            // A levelsAbove of 0 limits the search to the starting subtree.
            if (levelsAbove <= 0) break;
            levelsAbove -= 1;
            // Each step up adds one level of descent, so the start's own depth is still covered.
            // With 3 levels above and depth 5, the parents are scanned with depths 6, 7 and 8.
            childDepth  += 1; // allow one more level of descent, as we back up
            // levelsAbove is passed down only for progress reports.
            match = searchDirectory(levelsAbove, directory, childDepth);
            if (match != null) {
                return match;
            }
            if (isTimedOut()) {
                return null;
            }
        }

        return null;
    }

    /**
     * Scan files in a given directory for matches.
     *
     * @return the first match, or null.
     */
    private File searchDirectory(int levelsAbove, File directory, int childDepth) throws IOException {
        // At depth 0 the direct subdirectories are still listed and tested for a match. The
        // recursion into them gets -1 and stops here.
        if (childDepth < 0) {
            return null; // out of depth
        }

        // Directories are marked visited only after a full scan without a match, so partially
        // scanned ones may be entered again.
        if (visited.contains(directory)) {
            return null; // already processed
        }

        // possible a lengthy process.
        reportProgress(directory, levelsAbove, childDepth);

        // listFiles returns null for unreadable or vanished directories; that is not treated as an
        // error.
        File[] files = directory.listFiles();
        if (files == null) {
            return null; // inaccessible, not an error
        }

        // scan local files
        for (int ii = 0; ii < files.length; ii++) {
            // Every direct subdirectory is tested before any is descended into, so a shallow match
            // wins over a deeper one.
            File file = files[ii];
            if (file.isDirectory()) {
                if (isMatch(file)) {
                    return file; // found it
                }
            } else {
                // Plain files are nulled in place, so the second loop recurses only into
                // directories.
                files[ii] = null; // no need to process later on recursion
            }
        }

        // scan lower files
        for (int ii = 0; ii < files.length; ii++) {
            File file = files[ii];
           if (file != null) {
                // Checked before each descent, so a timeout stops the search at the next
                // subdirectory boundary.
                if (isTimedOut()) {
                    return null;
                }
                File match = searchDirectory(levelsAbove, file, (childDepth - 1));
                if (match != null) {
                    return match;
                }
            }
        }

        visited.add(directory);

        return null;
    }

    private boolean isTimedOut() {
        long now = System.currentTimeMillis();
        long delay = now - startTime;
        // Strictly greater than the limit: a delay exactly equal to the limit is not a timeout. A
        // timeout of 0 trips after any elapsed millisecond.
        if ((1000 * timeoutSeconds) < delay) {
            return true;
        }
        return false;
    }

    private void reportProgress(File directory, int levelsAbove, int childDepth) {
        long now = System.currentTimeMillis();
        long delay = now - lastReportTime;
        // Limits onProgress to at most one call per second.
        if (delay < 1000) {
            return; // progress is too fast
        }
        lastReportTime = now;
        onProgress(directory, levelsAbove, childDepth);
    }

    /**
     * This method is called in regular intervals as the finder is
     * scanning the file system. No need to override this method
     * if you don't need to know.
     * <p>
     * The frequency that this method is called will vary, depending on
     * the conditions in the file system, and cannot be pre-determined.
     *
     * @param directory the directory currently being scanned.
     * @param levelsAbove the depth limit when searching
     * @param childDepth the desired depth
     */
    protected void onProgress(File directory, int levelsAbove, int childDepth) {
        // do nothing
    }

    /**
     * Return true to indicate the given directory matches a desired item.
     * The implementation for this method to determine whether there is a 'match'.
     *
     * @param directory a directory to look at
     * @return true if the directory matches a particular pattern or condition, false if not.
     * @exception IOException if any unexpected I/O error occurs
     */
    public abstract boolean isMatch(File directory) throws IOException;

}
