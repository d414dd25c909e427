package com.renrolio.phl.file;

import java.io.File;

/**
 * A path formatter
 *
 */
public class PathFormatter {

    /**
     * The line-terminator defined by the system.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Given a file, return an abbreviated form of its path, limited by the given length.
     * @param file the full file path to operate on
     * @param maxLen the maximum length of the String
     * @return the abbreviated path text.
     */
    public static String abbreviate(File file, int maxLen) {
        String name = file.getName();
        String value;
        File parentFile = file.getParentFile();

        int nameLen = name.length();
        if (nameLen >= maxLen) {
            int pos = name.lastIndexOf('.');
            // The extension branch needs two characters of the name beside the ellipsis and the
            // extension, that is nameLen - pos + 4 at most maxLen.
            if (pos <= 0 || nameLen - pos + 4 > maxLen) {
                // With no dot, only a leading one, or too long an extension, the tail is kept.
                // With maxLen 10, "abcdefghijkl" gives "...fghijkl". A maxLen below 3 makes
                // substring throw.
                value = "..." + name.substring(nameLen - (maxLen - 3));
            } else {
                String ext = name.substring(pos + 1, name.length()); // don't ellipsize the file-type
                int length;
                // The extension is never shortened. "reportfile.txt" with maxLen 10: length 4,
                // shortFirst "re", shortLast "e", giving "re...e.txt".
                length = maxLen - (ext.length() + 3);
                name = name.substring(0, pos);
                String shortFirst = name.substring(0, (length/2));
                String shortLast  = name.substring(name.length() - shortFirst.length() + 1);
                value = shortFirst + "..." + shortLast + "." + ext;
            }
            return value;
        }

        // A bare name that fits needs no path.
        if (parentFile == null) {
            return name;
        }

        // Both reservations are taken up front, so a returned "..."-prefixed path stays under the
        // caller's maxLen.
        maxLen = maxLen - 3; // for the ellipsis
        maxLen -= File.separator.length(); // to ensure there is at least one lower-level directory

        File start = parentFile;
        String path = name;
        boolean first = true; // on the first test condition

        // prepend parent directory names while the path still fits
        do {
            // Building with File joins the parts with the platform separator.
            value = new File(new File(start.getName()), path).toString();
            // Uses >=, so the result is always shorter than the reduced limit.
            if (value.length() >= maxLen) {
                // the path so far is too long to abbreviate, so return the filename only
                if (first == true && path.length() > maxLen) {
                    return name;
                }
                // At least one parent directory was added before the limit was reached, so the
                // path is shown behind a "..." part.
                return new File(new File("..."), path).toString();
            }
            path = value;
            start = start.getParentFile();
        } while (start != null);

        return path;

    }

    /** Normalize the given path.
     * <p>Removes '.' segments, resolves '..' segments together with the preceding
     * path part, collapses repeated separators, and strips leading and trailing separators.
     * <p> Normalization is string-based.  It does not consider the contexts of relative or
     * absolute, or link file-objects, or the users working directory state, and does not
     * access the filesystem.
     * @return a normalized path string.
     */
    public static String normalize(String path) {
        int pos = 0;
        int alteredCount = 0; // count of altered characters

        if (path == null) {
            return null;
        }

        int dotCount = 0; // count of previous dot's
        // Starts at 0, so dots at the very start of the path are counted like those after a
        // separator.
        int fileName = 0; // zero only if the next char is assumed to be a dot.
        int slashCount = 0;
        char[] chars = path.toCharArray();

        for (int index = 0; index < chars.length; index++) {
            int ch = chars[index];

            boolean dot = ch == '.';
            boolean slash = ch == '/' || ch == '\\';

            // Only dots at the start of a part are counted; the dot in "a.b" is an ordinary
            // character.
            if (fileName == 0 && dot) { // dot at the start of a path part
                dotCount += 1;
                continue;
            }

            if (slash) {
                fileName = 0; // the next dot occurs on a file-name.
                // "a/./b" zeroes "./" and gives "a/b".
                if (dotCount == 1) { // ignore '.'
                    pos = (dot ? index : (index - 1));
                    alteredCount += removeSegment(chars, pos);
                    slashCount = dotCount = 0;
                } else if (dotCount > 1) { // eliminate previous '..' and prior path part
                    pos = (dot ? index : (index - 1));
                    alteredCount += removeSegment(chars, pos);
                    alteredCount += removeSegment(chars, pos);
                    slashCount = dotCount = 0;
                } else if (slashCount == 1) { // collapse repeated separators
                    pos = (dot ? index : (index - 1));
                    alteredCount += removeSegment(chars, pos);
                } else {
                    slashCount += 1;
                }
            } else {
                dotCount = 0;
                slashCount = 0;
                fileName = 1;
            }
        }

        // A last part of '.' or '..' has no separator after it, and is removed the same way.
        for (int count = (dotCount > 1 ? 2 : dotCount); count > 0; count--) {
            alteredCount += removeSegment(chars, chars.length - 1);
        }

        // strip leading separators
        for (int index = 0; index < chars.length; index++) {
            int ch = chars[index];
            if (ch != 0) {
                if (ch == '/' || ch == '\\') {
                    chars[index] = 0;
                    alteredCount += 1;
                } else {
                    break;
                }
            }
        }

        // strip trailing separators
        for (int index = chars.length - 1; index >= 0; index--) {
            int ch = chars[index];
            if (ch != 0) {
                if (ch == '/' || ch == '\\') {
                    chars[index] = 0;
                    alteredCount += 1;
                } else {
                    break;
                }
            }
        }

        // An unchanged path is returned as the same String instance.
        if (alteredCount == 0) {
            return path;
        }

        // Removed characters are marked with 0 and each is counted once, so the new array holds
        // exactly the survivors.
        char[] newChars = new char[path.length() - alteredCount];
        for (int index = 0, newIndex = 0; index < chars.length; index++) {
            if (newIndex >= newChars.length) {
                break;
            }
            if (chars[index] != 0) {
                newChars[newIndex++] = chars[index];
            }
        }

        path = new String(newChars);
        return path;
    }

    /**
     * Walks backwards from pos, zeroing characters up to and including the first separator.
     * Already zeroed characters are skipped and not counted.
     */
    private static int removeSegment(char[] chars, int pos) {
        int alteredCount = 0;
        int index = pos;
        int ch;

        // remove previous file path part
        while (index >= 0 && index < chars.length) {
            ch = chars[index];
            if (ch == '/' || ch == '\\') {
                chars[index] = 0;
                alteredCount += 1;
                break;
            }
            if (ch != 0) {
                chars[index] = 0;
                alteredCount += 1;
            }
            index -= 1; // try prior characters
        }

        return alteredCount;
    }

}
