/*
 * Splits command-line arguments into parallel key and value lists that share indexes. An argument
 * containing ':' or '=' is split at the first ':', or failing that at the first '='. A name listed
 * in the comma-separated valueFlagString takes the next argument as its value, and anything else
 * is stored with an empty value.
 */
package com.renrolio.phl.cli.args;

import java.util.StringTokenizer;
import java.util.Vector;

public class ArgParser {
    private Vector valueFlags = new Vector();
    private Vector keys;
    private Vector values;
    
    public ArgParser(String[] args, String valueFlagString) {
        StringTokenizer st = new StringTokenizer(valueFlagString, ",");
        while(st.hasMoreTokens()) {
            valueFlags.add(st.nextToken());
        }
        keys = new Vector();
        values = new Vector();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // ':' wins even when '=' comes first, so "a=b:c" gives key "a=b" and value "c".
            int indx = arg.indexOf(":");
            if(indx == -1) {
                if (arg.indexOf("=") > -1)
                    indx = arg.indexOf("=");
            }
            if(indx != -1) {
                keys.add(arg.substring(0, indx));
                values.add(arg.substring(indx + 1));
            } else if(valueFlags.indexOf(arg) > -1) {
                String val = "";
                if(i < (args.length - 1)) {
                    val = args[i + 1];
                    i++;
                }
                keys.add(arg);
                values.add(val);
            } else {
                keys.add(arg);
                values.add("");
            }
        }
    }
    
    public String getValue(String key) throws ArgumentException {
        int indx;
        String ret = null;
        // With duplicate keys, the first occurrence is returned. A value that is empty or only
        // whitespace counts as missing, so keys stored without a value always throw here; hasKey
        // tests for those.
        if ((indx = keys.indexOf(key)) > -1) {
            ret = (String) values.get(indx);
            if (ret.trim().equals("")) {
                ret = null;
            }
        }
        if (ret == null) {
            throw new ArgumentException("Invalid Argument: " + key);
        }
        return ret;
    }
    
    public boolean hasKey(String key) {
        return keys.indexOf(key) > -1;
    }
    
    public String toString()
    {
        String ret = "{ ";
        for(int i=0;i<keys.size();i++) {
            ret += keys.get(i) + "=" + values.get(i) + " ";
        }
        ret += "}";
        return ret;
    }
}
