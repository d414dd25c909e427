/*
 * Tests whether an input string matches a pattern in which '*' stands for any run of characters,
 * including none.
 */
package com.renrolio.phl.text;

public class WildcardMatcher {
    
    /**
     * Both arguments must be non-null. Segments between stars are found in order, each at its
     * leftmost position after the previous one ends, and the first must sit at index 0 unless the
     * pattern starts with '*'.
     */
    public static boolean matchesWildcard(String input, String matcher) {
        boolean matches;
        
        if (matcher.equals("") || matcher.equals("*")) {
            matches = true;
        } else if (matcher.indexOf("*") < 0) {
            matches = input.equals(matcher);
        } else {
            boolean startStar = matcher.startsWith("*");
            boolean endStar = matcher.endsWith("*");
            matches = true;
            int offset = 0;
            boolean first = true;
            int keyOffset;
            while ((keyOffset = matcher.indexOf('*')) > -1) {
                String key = matcher.substring(0, keyOffset);
                if (!key.equals("")) {
                    offset = input.indexOf(key, offset);
                    // not found? it doesnt match
                    if (offset < 0) {
                        matches = false;
                        break;
                    // first part not at the start? it doesnt match
                    } else if (first && !startStar && offset != 0) {
                        matches = false;
                        break;
                    }
                    first = false;
                    offset += key.length();
                }
                // Drops the segment and its star, so after the loop matcher holds only the text
                // after the last '*'.
                matcher = matcher.substring(keyOffset + 1, matcher.length());
            }
            if (!matcher.equals("")) {
                // The tail must fit after the matched segments and end the input. "a*a" against
                // "a" fails because tailOffset 0 is before offset 1; for "report.txt" and
                // "re*.txt", offset is 2 and ".txt" is found at 6, so it matches.
                int tailOffset = input.length() - matcher.length();
                if (tailOffset < offset) {
                    matches = false;
                } else {
                    // tail not at the end of string? it doesnt match
                    if (input.indexOf(matcher, tailOffset) < 0) {
                        matches = false;
                    }
                }
            }
        }
        return(matches);
    }
    
    
}
