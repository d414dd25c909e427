/*
 * Tests a string against a pattern in which '*' matches any run of characters. An empty pattern or
 * a lone '*' matches anything. The segments before each '*' are found left to right, each one
 * after the previous match, and the first is anchored at index 0 unless the pattern starts with
 * '*'.
 */
package com.renrolio.phl.text2;

public class WildcardMatcher {
  public static boolean matches(String str, String wildcard) {
    if(wildcard.equals("") || wildcard.equals("*")) {
      return true;
    }

    if(wildcard.indexOf("*") < 0) {
      // same (equals).
      return str.equals(wildcard);
    }

    boolean anyPrefixOk = wildcard.startsWith("*");
    boolean anySuffixOk = wildcard.endsWith("*");

    boolean isFirst = true;

    int pos = -1;

    int lastPos = 0;
    
    while(((pos = wildcard.indexOf('*')) > -1)) {
      String segment = wildcard.substring(0, pos);

      if(!segment.equals("")) {
        int indexHere = str.indexOf(segment, lastPos);

        if(indexHere < 0) {
          return false;
        }

        if(isFirst && !anyPrefixOk) {
          if(indexHere != 0) {
            return false;
          }
        }

        isFirst = false;
        lastPos = indexHere + segment.length();
      }

      wildcard = wildcard.substring(pos + 1, wildcard.length());
    }

    if(wildcard.equals("")) {
      return true; // '*' was the last symbol, everything is matched.
    }

    // The text after the last '*' must end the string. With "a*bc" on "abc", upTo is 1, which is
    // not before lastPos 1, and "bc" is found at 1.
    int upTo = str.length() - wildcard.length();

    if(upTo < lastPos) {
      return false;
    }

    // only the segment after the last '*' remains to be matched.

    if(str.indexOf(wildcard, upTo) < 0) {
      return false;
    }

    return true;
  }
}
