/*
 * Splits a string at each occurrence of the separator found by plain indexOf, with no pattern
 * matching, and trims every token. An empty separator returns the whole string as one token, and a
 * null string returns null.
 */
package com.renrolio.phl.text2;

import java.util.ArrayList;

public class StringSplitter {
  public static String []split(String regex, String str) {
    return splitLimit(regex,str,99999999,true);
  }

  private static String []splitLimit(final String regex, String str, int limit, boolean trimTokens) {
    if(str == null) {
      return null;
    }

    if(regex.equals("")) {
      return new String[] {str};
    }

    ArrayList list = new ArrayList();

    int counter = 1;
    int regexLen = regex.length();
    int pos = -1;

    // Trailing empty tokens are kept: "," on "a, b,," gives "a", "b", "", "".
    while ((counter < limit) &&
        ((pos = str.indexOf(regex)) > -1)) {
      String token = str.substring(0, pos);

      if(trimTokens) {
        token = token.trim();
      }

      list.add(token);
      str = str.substring(pos + regexLen, str.length());
      ++counter;
    }

    if(trimTokens) {
      str = str.trim();
    }

    list.add(str);

    String []ret = {};
    return (String[])list.toArray(ret);
  }
}
