package com.renrolio.phl.text;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Formats a message using placeholders like '{text}'. This is an extension of
 * <code>java.text.MessageFormat</code> that allows to name placeholders explicit
 * whereas the MessageFormat only allows the use of numbered placeholders.
 * <p>
 * Placeholders that use only numbers act like in the MessageFormat (for
 * formats like '{0,date}' see java.text.MessageFormat). Named placeholders get
 * free indices from 50 upwards and their values are looked up by name in the
 * given Map. A named placeholder without a value is printed as '{name}'.
 * <p>
 * Placeholders can be combined with positional and named arguments. Example:
 * 
 * <pre>
 * Object[] args = new Object []{ new Integer( 100 ) };
 * Map namedArgs = new HashMap();
 * namedArgs.put(&quot;COMPUTER_NAME&quot;, &quot;ZODIAC&quot;);
 * 
 * String msg = NamedMessageFormat.formatWithArgs(&quot;{0,number,integer} files on your computer {COMPUTER_NAME}.&quot;, args, namedArgs);
 * // = &quot;100 files on your computer ZODIAC.&quot;;
 * </pre>
 */
public class NamedMessageFormat extends MessageFormat {

	/**
	 * Literal text and Placeholder objects in pattern order, rebuilt by every applyPattern.
	 */
	private Vector parts = null;
	/**
	 * Keyed by placeholder text while compiling, then by Integer index after assignIndices.
	 */
	private HashMap placeholders = null;
	
	/**
	 * Length of the argument array. Each compile replaces it.
	 */
	private int placeholderCount = 50;

	/**
	 * Constructor.
	 * 
	 * @param pattern
	 *            String
	 */
	public NamedMessageFormat( final String pattern ) {
		// The superclass constructor calls applyPattern before this class's field initialisers
		// run, and those initialisers then reset parts, placeholders and placeholderCount. Passing
		// "" and compiling the real pattern here keeps the compiled state.
		super( "" );
		applyPattern( pattern );
	}

	/**
	 * Sets the pattern to be filtered to use. Overwrites java.text.MessageFormat.applyPattern().
	 * 
	 * @param pattern
	 *            The pattern used for this message format
	 */
	@Override
	public synchronized void applyPattern(final String pattern) {
		// Named placeholders become numbered ones before MessageFormat sees the pattern. Example:
		// 'Hi {USER}, {0} files' becomes 'Hi {50}, {0} files'.
		super.applyPattern(compilePattern(pattern));
	}
	
	/**
	 *  Simplefies formating when just naming elements is needed.
	 *  
	 * @param msgText String
	 * @param params Map
	 * @return String
	 */
	public static String formatNamed( final String msgText, final Map params ){
		NamedMessageFormat fmt = new NamedMessageFormat(msgText);
		return( fmt.formatPlaceholders(params) );
	}

	/**
	 * The complete formatting of a message, taking positinal arguments like 'Integer 5' and replacing
	 * named aguments like <code>{USER}</code>.
	 * 
	 * @param msgText String
	 * @param params Object[]
	 * @param namedArguments Map
	 * @return String
	 */
	public static String formatWithArgs(final String msgText, final Object[] params, final Map namedArguments){
		NamedMessageFormat fmt = new NamedMessageFormat(msgText);
		return( fmt.formatPositional(params, namedArguments) );
	}
	
	String formatPlaceholders( final Map params ){
		return( this.format(resolveArguments(params)) );
	}
	
	String formatPositional( final Object[] arguments, final Map params ){
		return( this.format(fillArguments(arguments,params)) );
	}

	/**
	 * Named placeholders take their value from the map, or the text '{name}' when it is absent.
	 * That text is passed as an argument, so it is printed as is and not parsed again. Indices
	 * without a placeholder stay null. The map must not be null when the pattern has named
	 * placeholders.
	 */
	public Object[] resolveArguments( final Map namedArguments ) {
		Object[] argObjs = new Object[placeholderCount];
		for( int idx=0;idx<placeholderCount; idx++ ){
			Placeholder p = (Placeholder)placeholders.get(new Integer(idx));
			if (p == null) {
				argObjs[idx] = null;
			} else {
				String name = p.getName();
				Object obj = namedArguments.get(name);
				if (obj == null) {
					argObjs[idx] = "{"+name+"}";
					System.out.println( "WARNING " + NamedMessageFormat.class.getName() + ": undefined value " +
							"for placeholder {" + name + "}.");
				} else {
					argObjs[idx] = obj;
				}
			}
		}
		return (argObjs);
	}

	/**
	 * Positional arguments fill indices from 0, and names are looked up only at or above their
	 * count, so a named value never replaces a positional one. Example: one argument with '{0}
	 * {USER}' gives an array of 51, with the argument at 0 and USER's value at 50.
	 */
	public Object[] fillArguments( final Object[] positionalArguments, final Map namedArguments ) {
		int maxBounds = max( positionalArguments.length, placeholderCount );
		Object[] argObjs = new Object[maxBounds];

		// Take positional arguments as fixed parameters
		for (int i = 0; i < positionalArguments.length; i++) {
			argObjs[i] = positionalArguments[i];
		}

		// Fill the remaining indices from the named arguments
		for ( int idx=positionalArguments.length; idx< placeholderCount; idx++ ){
			Placeholder p = (Placeholder)placeholders.get(new Integer(idx));
			if (p == null) {
				argObjs[idx] = null;
			} else {
				String name = p.getName();
				Object obj = namedArguments.get(name);
				if (obj == null) {
					argObjs[idx] = "{"+name+"}";
					System.out.println( "WARNING " + NamedMessageFormat.class.getName() + ": undefined  " +
							"value for placeholder {" + name + "'}");
				} else {
					argObjs[idx] = obj;
				}
			}
		}
		
		return(argObjs);
	}
	
	private int max (int i1, int i2) {
		return (i1 < i2) ? i2 : i1;
	}

	/**
	 * A name runs from after '{' to the first ',' or the closing '}' and is not trimmed, so '{ 0}'
	 * is a named placeholder. The delimiter and any format type or style stay in the following
	 * literal part.
	 */
	private String compilePattern(final String pattern) {
		StringBuffer toBeJoined = new StringBuffer();

		boolean insideQuoted = false; // ' ... ... '
		boolean foundCommand = false; // collecting the name of a placeholder

		int placeholderType = -1; // -1 outside, 1 name, 2 format type, 3 format style
		int depth = 0; // {} -> {{} all {}'s are included until another }
		int argumentIdx = -1; // temporary negative indices for named placeholders
		
		this.parts = new Vector();
		this.placeholders = new HashMap();
		
		// Take 'pattern' parts as they are; placeholder names are collected
		// separately and replaced by their indices later
		for (int idx = 0; idx < pattern.length(); idx++) {
			char chr = pattern.charAt(idx);

			// outside of commands
			if (placeholderType == -1) {
				// Anything can be 'quoted' (including {}'s) but double quote is
				// an escaped one
				if (chr == '\'') {
					// Test for double (escaped quoting)
					if (idx + 1 < pattern.length()
							&& pattern.charAt(idx + 1) == '\'') {
						// Both quotes of '' are kept, so MessageFormat still reads them as one
						// literal quote.
						toBeJoined.append(chr);
						idx++;
					} else {
						insideQuoted = !insideQuoted;
					}
				} else if (chr == '{' && !insideQuoted) {
					placeholderType = 1;
				}
				toBeJoined.append(chr);

			} else {
				if (insideQuoted) {
					toBeJoined.append(chr);

					if (chr == '\'') {
						insideQuoted = false;
					}

				} else {
					switch (chr) {
					case '\'':
						// Escaped
						insideQuoted = true;
						break;

					case ',':
						// next section of the placeholder
						if (placeholderType < 3) {
							placeholderType++;
						}
						break;

					case '{':
						// Braces inside a format style raise depth, so only the matching '}' ends
						// the placeholder.
						depth++; // leap inside, for {} and formats like number ,integer inside
						break;

					case '}':
						// End of Placeholder found, if out of quotings
						if (depth == 0) {
							placeholderType = -1;
						} else {
							depth--;
						}
						break;

					default:
						break;
					}

					if (foundCommand) {

						// name ends with the first ',' or the closing '}'
						if (placeholderType != 1) {
							String placeholder = toBeJoined.toString();
							
							// Non-numeric names get a negative index that marks them as named, and
							// assignIndices sets the real one. Repeats of a name reuse the first
							// Placeholder.
							int assignedIndex = argumentIdx;
							try {
								assignedIndex = Integer.parseInt(placeholder);
							} catch (NumberFormatException nfEx) {
								argumentIdx--;
							}
							
							if( !placeholders.containsKey(placeholder) ){
								placeholders.put(placeholder, new Placeholder(placeholder, assignedIndex));
							}
							parts.add( placeholders.get(placeholder));
							toBeJoined = new StringBuffer();
							foundCommand = false;
						}
						
					} else if (placeholderType == 1) {
						parts.add(toBeJoined.toString());
						toBeJoined = new StringBuffer();
						foundCommand = true;
					}
					toBeJoined.append(chr);
				}
			}
		}

		// Only an unclosed placeholder at depth 0 is rejected here. Other malformed patterns are
		// left to MessageFormat.
		if (depth == 0 && placeholderType != -1) {
			throw (new IllegalArgumentException(
					"Unmatched braces in the pattern."));
		}

		parts.add( toBeJoined.toString());
		placeholders = assignIndices(placeholders);
		
		return (joinParts(parts));
	}

	/**
	 * Keys the placeholders by their index. Numbered placeholders keep their
	 * number, named ones get free indices starting at 50.
	 * @param placeholderNames HashMap
	 * @return HashMap
	 */
	private HashMap assignIndices( HashMap placeholderNames ){
		boolean hadUnnamedEntries = false;
		int posIndex = 50; // first index for named placeholders
		HashMap registeredPlaceholders = new HashMap();		
	
		for (Iterator it = placeholderNames.keySet().iterator(); it.hasNext();) {
			Placeholder placeholder = (Placeholder) placeholderNames.get(it.next());
			int idx = placeholder.getIndex();
			if (idx >= 0) {
				// Indices are taken as they are
				registeredPlaceholders.put(new Integer(idx), placeholder);

			} else {
				hadUnnamedEntries = true;

				// Skips indices already taken by numbered placeholders. Example: '{50} {X}' puts X
				// at 51.
				while (placeholderNames.containsKey("" + posIndex)
						|| registeredPlaceholders
								.containsKey(new Integer(posIndex))) {
					posIndex++;
				}
		
				placeholder.setIndex(posIndex);
				registeredPlaceholders.put(new Integer(posIndex), placeholder);
				posIndex++;
			}
		}
		
		// With named placeholders the count is one past the highest named index. Otherwise it is
		// one past the highest number, so '{0} {3}' gives 4.
		if( hadUnnamedEntries ){
			placeholderCount = posIndex;
		} else {
			placeholderCount = registeredPlaceholders.isEmpty() ? 0 : ((Integer) Collections.max(registeredPlaceholders.keySet())).intValue() + 1;
		}
		return( registeredPlaceholders );
	}
	
	private String joinParts( final Vector parts ){
		StringBuffer reassembles = new StringBuffer();
		Iterator it = parts.iterator(); 
		while( it.hasNext() ){
			Object part = it.next();
			if( part instanceof Placeholder ){
				reassembles.append( ((Placeholder)part).getIndex() );
			} else {
				reassembles.append( part.toString() );
			}
		}
		
		return( reassembles.toString() );
	}	
	
	private class Placeholder {
		
		private final String name;
		private int index;
		
		public Placeholder( final String name, final int index ){
			this.name = name;
			this.index = index;
		}

		public String getName(){
			return( this.name );
		}
		
		public void setIndex(final int val){
			this.index = val;
		}
		
		public int getIndex(){
			return( this.index );
		}
		
		@Override
		public String toString() {
			return( name );
		}
	}
}
