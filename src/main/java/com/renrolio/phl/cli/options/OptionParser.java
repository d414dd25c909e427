/*
 * Parses command-line arguments once, in the constructor, into parallel name and value lists that
 * stay index-aligned. Iteration yields names in argument order, and lookups use the first matching
 * name. The flags spec is a comma-separated list of names whose value comes from the following
 * argument; any other bare argument gets an empty value.
 */
package com.renrolio.phl.cli.options;

import com.renrolio.phl.cli.args.ArgumentException;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class OptionParser implements Iterable<String> {
  private Vector<String> names;
  private Vector<String> values;
  private Vector<String> argumentFlags;

  public OptionParser(String []args, String argumentFlagsSpec) {
    argumentFlags = new Vector<String>();

    StringTokenizer tokenizer = new StringTokenizer(argumentFlagsSpec,",");
    while(tokenizer.hasMoreTokens()) {
      argumentFlags.add(tokenizer.nextToken());
    }

    names = new Vector<String>();
    values = new Vector<String>();

    for(int i=0;i<args.length;i++) {
      String entry = args[i];

      // Splits at the first ':', and '=' is used only when no ':' is present, so "-a=b:c" gives
      // name "-a=b" and value "c".
      int pos = entry.indexOf(":");

      // also allow '=' for argument assignments.

      if(pos == -1 && entry.indexOf("=") > -1) {
        pos = entry.indexOf("=");
      }

      if(pos != -1) { // -key:val
        names.add(entry.substring(0,pos));
        values.add(entry.substring(pos+1));
      } else if(argumentFlags.indexOf(entry) > -1) { // -key val
        String arg = "";

        // A value-taking flag given as the last argument keeps an empty value, which getValue then
        // rejects.
        if(i<args.length-1) {
          arg = args[i+1];
          // Skip the consumed value so it is not parsed as an option of its own.
          i++;
        }

        names.add(entry);
        values.add(arg);
      } else { // -key
        names.add(entry);
        values.add("");
      }
    }
  }

  public Iterator<String> iterator() {
    return names.iterator();
  }

  public String getValue(String name) throws ArgumentException {
    String value = null;

    // With duplicate names, the first occurrence wins.
    int pos = names.indexOf(name);

    if(pos > -1) {
      value = values.get(pos);
      // A blank value is handled like an absent option: both throw ArgumentException.
      if(value.trim().equals("")) {
        value = null;
      }
    }

    if(value == null) {
      throw new ArgumentException("Invalid argument: " + name);
    }

    return value;
  }

  public boolean hasOption(String name) {
    return names.indexOf(name) > -1;
  }

  @Override
  public String toString() {
    String s = "{ ";

    for(int i=0;i<names.size();i++) {
      s += names.get(i) + "=" + values.get(i) + " ";
    }

    s += "}";

    return s;
  }
}
