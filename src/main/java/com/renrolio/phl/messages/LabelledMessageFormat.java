package com.renrolio.phl.messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * MessageFormat whose placeholders may be names as well as numbers. Numeric placeholders keep
 * their index; each distinct name is renumbered to a free index from 50 upward and filled from a
 * Map when formatting.
 */
public class LabelledMessageFormat extends MessageFormat {

    private Vector         parts        = null;
    private HashMap        labels       = null;
    // number of argument positions used by the format
    private int            argumentCount= 50;

    //----------------------------------------------------------------------
    //
    //      Constructors and Initializers 
    //
    //----------------------------------------------------------------------

    public LabelledMessageFormat(String pattern) {
	// MessageFormat's constructor calls the overridden applyPattern before this class's field
	// initializers run, and those then reset parts, labels and argumentCount, so the pattern must
	// be applied again here.
	super("");
	applyPattern(pattern);
    }


    public synchronized void applyPattern(String newPattern) {

        // Standard MessageFormat.applyPattern on the renumbered pattern
        super.applyPattern(this.parsePattern(newPattern));
    }


    //----------------------------------------------------------------------
    //
    //      Shortcuts 
    //
    //----------------------------------------------------------------------

    public static String format( String pattern,
				 Object[] arguments) {
	// Create an instance for the object
	LabelledMessageFormat temp = new LabelledMessageFormat(pattern);
	return temp.formatPositional(arguments);
    }


    public static String formatNamed( String pattern,
				      Map values) {
	// Create an instance for the object
	LabelledMessageFormat temp = new LabelledMessageFormat(pattern);
	return temp.formatLabels(values);
    }


    public static String formatPositionalAndNamed( String pattern,
					       Object[] arguments,
					       Map values) {
	// Create an instance for the object
	LabelledMessageFormat temp = new LabelledMessageFormat(pattern);
	return temp.formatPositionalAndLabels(arguments,values);
    }

    
    //----------------------------------------------------------------------
    //
    //      Format Invocations 
    //
    //----------------------------------------------------------------------

    String formatPositional(Object[] arguments) {
	// Build the standard MessageFormat parameter array
	Object args[] = padArguments( arguments );

	// Standard MessageFormat.format
	return super.format(args);
    }

    String formatLabels(Map values) {

	// Build the standard MessageFormat parameter array from the named values
	Object args[] = resolveLabels(values);

	// Standard MessageFormat.format
	return super.format(args);
    }

    String formatPositionalAndLabels(Object[] arguments,Map values) {

	// Build the mixed MessageFormat parameter array
	//   priority is given to the values passed in directly.
	Object args[] = resolveMixed( arguments, values );

	// Standard MessageFormat.format
	return super.format(args);
    }

    public Object[] padArguments( Object[] arguments ) {
        // Pads with nulls up to argumentCount so every index the pattern uses exists;
        // MessageFormat prints a null argument as "null", not "{n}". arguments must not be null.
        Object[] args = new Object[max(arguments.length,argumentCount)];
        for (int i = 0; i < arguments.length; i++) {
            args[i] = arguments[i];
        }

	return args;
    }


    public Object[] resolveLabels(Map values) {
        // Only indices below argumentCount are filled, so a numeric label at or beyond that count
        // gets no value.
        Object[] args = new Object[argumentCount];
            
        // Set the argument values using values
	for (int j=0; j<argumentCount; j++) {
	    Label l = (Label)labels.get(new Integer(j));
	    if (l == null) {
		args[j] = null;
	    } else {
		String lname = l.getName();
		Object o = values.get(lname);
		// A missing key and a key mapped to null both yield the literal "{name}" plus a warning
		// instead of failing the format.
		if (o == null) {
		    args[j] = "{"+lname+"}";
		    
		    System.err.println("WARNING "+LabelledMessageFormat.class.getName()+": "+
				       "undefined or bad label '"+lname+"'.");

		} else {
		    args[j] = o;
		}
	    }
	}

	return args;
    }
    
    public Object[] resolveMixed(Object[] arguments,Map values) {
        int maxParams= max(arguments.length,argumentCount);
	Object args[] = new Object[maxParams];

     	// First use positional matching, for the
	//	arguments send in 'arguments'
        for (int j = 0; j < arguments.length; j++) {
            // Positional values win for every index below arguments.length, even where a numeric
            // label there also has a named value.
            args[j] = arguments[j];
        }

	// Use label matching for arguments over
	//	the position 'mark'.
        for (int j = arguments.length; j < argumentCount; j++) {
	    Label l = (Label)labels.get(new Integer(j));
	    if (l == null) {
		args[j] = null;
	    } else {
		{
		    String lname = l.getName();
		    Object o = values.get(lname);
		    if (o == null) {
			args[j] = "{"+lname+"}";
		    
			System.err.println("WARNING "+LabelledMessageFormat.class.getName()+": "+
					   "undefined or bad label '"+lname+"'.");

		    } else {
			args[j] = o;
		    }
		}
	    }
	}
	
	return args;
    }


    
    private int max(int a, int b) {
	return (a<b) ? b : a;
    }
    

    private String parsePattern(String pattern) {

        //  Do not use a StringTokenizer from java.util because in a MessageFormat
        // braces can be nested.
        StringBuffer stuff = new StringBuffer();
        boolean inQuotedString = false; // inside a single-quoted section
        boolean justParsedLabel = false;

        // Counts braces nested inside a format's options, so that only the matching '}' ends the
        // placeholder.
        int bracesNum = 0;
        int label_idx = -1; // negative placeholder index for the next non-numeric label
        int state = 0; // 0 - in literal, 1- in label, 2 - in format, 3 - in options

        this.parts = new Vector();
        this.labels = new HashMap();

        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (state == 0) {
                if (ch == '\'') {
                    if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                        // Keeps an escaped single quote doubled for MessageFormat.
                        stuff.append(ch);
                        i++;
                    } else {
                        inQuotedString = !inQuotedString;
                    }
                } else if (ch == '{' && !inQuotedString) {
                    state = 1;
                }
                stuff.append(ch);
            } else if (inQuotedString) {
                stuff.append(ch);
                if (ch == '\'') {
                    inQuotedString = false;
                }
            } else {
                switch (ch) {
                case '\'':
                    inQuotedString = true;
                    break;
                case ',':
                    if (state < 3) {
                        state++; // 1,2,3 where 3 represents options
                    }
                    break;
                case '{':
                    bracesNum++;
                    break;
                case '}':
                    if (bracesNum == 0) {
                        state = 0;
                        // this could be the end of a format if a format type is defined
                        // or the end of a label
                    }  else {
                      bracesNum--;
                    }
                    break;
                default:
                    break;
                }

                // This will break this into three parts :  B {b} C
                if (justParsedLabel) {
                    // The label text ends at the first ',' or the closing '}'; the delimiter is
                    // appended only after this block, so stuff holds the bare name.
                    if (state != 1) {
                        String labelText = stuff.toString();
                        int index = label_idx;
                        try {
                            // A numeric name keeps its value as index; any other name takes the
                            // next negative placeholder. A repeated name reuses its first Label.
                            index = Integer.parseInt(labelText);
                        }
                        catch (NumberFormatException nfe1) {
                            label_idx--;
                        }
                        if (!labels.containsKey(labelText)) {
                            labels.put(labelText, new Label(labelText, index));
                        }
                        // parts holds the same Label objects that assignIndices later renumbers,
                        // so joinParts sees the final indices.
                        parts.add(labels.get(labelText));
                        stuff = new StringBuffer();

                        justParsedLabel = false;
                    }
                } else if (state == 1) {
                    // new substring
                    parts.add(stuff.toString());
                    stuff = new StringBuffer();
                    justParsedLabel = true;
                }
                stuff.append(ch);
            }
        }// End For
        // A pattern that ends inside a placeholder, such as "Hi {name", is rejected.
        if (bracesNum == 0 && state != 0) {
            throw new IllegalArgumentException("Unmatched braces in the pattern.");
        }

        parts.add(stuff.toString());
        // Must run before joinParts, which writes each Label's index into the pattern.
        this.labels = assignIndices(this.labels);

        return joinParts(parts);
    }

    private HashMap assignIndices(HashMap labels) {
        boolean injected = false;
        int injectedIndex = 50;     // startOfLabels
        HashMap temp = new HashMap();
        for (Iterator it = labels.keySet().iterator(); it.hasNext(); ) {
            Label lbl = (Label)labels.get(it.next());
            int ind = lbl.getIndex();
            if (ind >= 0) {
                temp.put(new Integer(ind), lbl);
            } else {
                // inject its label here.
                injected = true;
                // Skips indices used by numeric labels, checking the string keys as well, because
                // HashMap order may not have put them into temp yet. With "{50} {x}", x gets 51.
                while (labels.containsKey(injectedIndex + "") ||
                       temp.containsKey(new Integer(injectedIndex))) {
                    injectedIndex++;
                }
                lbl.setIndex(injectedIndex);
                temp.put(new Integer(injectedIndex), lbl);
                injectedIndex++;
            }
        }

	// Assumes labels start from zero!
	if (injected) {
	    // With "Hi {name}, {0}", name gets 50, argumentCount becomes 51 and the pattern becomes
	    // "Hi {50}, {0}".
	    argumentCount= injectedIndex;
	} else {
	    // Without injected labels the count is one past the highest numeric label, so gaps and a
	    // start above zero are covered.
	    argumentCount= temp.isEmpty() ? 0 : ((Integer) Collections.max(temp.keySet())).intValue() + 1;
	}

        return temp;
    }

    private String joinParts(Vector aList) {
        // Labels are written as their assigned numeric index.
        StringBuffer newPattern = new StringBuffer();
        for (Iterator it = aList.iterator(); it.hasNext(); ) {
            Object obj = it.next();
            if (obj instanceof Label) {
                int index = ( (Label) obj).getIndex();
                newPattern.append(index);
            } else {
                newPattern.append(obj.toString());
            }
        }
        return newPattern.toString();
    }

    private class Label {
        private final String name;
        private int index;
        public Label(String s, int index) { this.name = s; this.index = index; }
        public String getName() { return this.name; }

        public int getIndex() { return this.index; }
        public void setIndex(int i) { this.index = i; }
        public String toString() { return this.name; }
    }


}
