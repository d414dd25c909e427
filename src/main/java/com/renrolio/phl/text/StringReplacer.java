/*
 * Replaces every non-overlapping occurrence of a search string, scanning left to right, with null
 * and empty inputs handled up front.
 */
package com.renrolio.phl.text;

public class StringReplacer {
    private static final int HTML_OPEN_LENGTH = "<html".length();
    private static final int HTML_CLOSE_LENGTH = "</html>".length();

    public static String replace(String text, String searchString, String replacementString) {
        // Null text or a null search returns text as is, and a null replacement deletes matches;
        // empty text with an empty search returns the replacement.
        if (text == null || searchString == null) {
            return(text);
        }
        if (replacementString == null) {
            replacementString = "";
        }
        int strLength = text.length();
        int searchLength = searchString.length();
        if (strLength == 0) {
            if (searchLength == 0) {
                return(replacementString);
            } else {
                return(text);
            }
        }
        if (searchLength == 0) {
            return(text);
        }
        StringBuffer buf = new StringBuffer(strLength);
        char[] str = text.toCharArray();
        int j = 0;
        int start = 0;
        // Each pass copies the text before the match and then the replacement, and start skips
        // past the match. "aaa" with "aa" and "b" gives "b", then the leftover "a", for "ba". The
        // loop ends once indexOf returns -1, after the tail has been copied.
        while (j >= 0) {
            if ((j = text.indexOf(searchString, start)) >= 0) {
                buf.append(str, start, j-start).append(replacementString);
            } else {
                buf.append(str, start, strLength-start);
            }
            start = j + searchLength;
        }
        return(buf.toString());
    }

}
