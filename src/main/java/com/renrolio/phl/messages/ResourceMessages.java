/*
 * Looks up message strings in a resource bundle named after a class, follows "@key" redirections
 * between entries, and fills the result through LabelledMessageFormat with positional objects and
 * the params map of labelled values. getBundle loads the bundle lazily and caches it, trying the
 * default locale, then the user.language locale, then English and German; lookup, the format
 * methods and the builders all go through it. A missing bundle or key is turned into "{key}" by
 * lookup, and format failures return the unformatted text after a warning on standard error.
 */
package com.renrolio.phl.messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceMessages {

    /**
     * Built from the user.language system property alone, so it has a language but no country;
     * getBundle compares it with locale to decide whether to try it as a separate fallback.
     */
    private final Locale defaultLocale= new Locale(System.getProperty("user.language"));

    /**
     * Currently loaded bundle and its locale
     */
    protected ResourceBundle bundle       = null;
    /**
     * Locale that actually produced bundle, which may be a fallback rather than locale.
     */
    protected Locale bundleLocale = null;
    /**
     * Instance Variables
     */
    private final Locale          locale;
    private final String          baseName;
    /**
     * Named values for label placeholders, passed to every format call and copied into each
     * Builder.
     */
    private Map params= new HashMap();
    
    //--------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------

    public ResourceMessages() {
	this.locale  = Locale.getDefault();
	// With this constructor the base name is the runtime class name, so a subclass looks up
	// bundles named after itself.
	this.baseName= this.getClass().getName();
    }

    public ResourceMessages(Class clas) {
	this.locale  = Locale.getDefault();
	this.baseName= clas.getName();
    }


    //--------------------------------------------------------------------
    // Initializers
    //--------------------------------------------------------------------

    public synchronized ResourceBundle getBundle()
	throws MissingResourceException
    {
	// Reloads when nothing is cached or when the cached bundle came from a fallback locale, since
	// bundleLocale then differs from locale.
	if (bundle == null || bundleLocale == null ||
	    ! bundleLocale.equals(locale)) {

	    // skip the user language when it is already the requested locale,
	    //	then fall back to english and german
	    if (defaultLocale.equals(locale)) {
		// The user language equals locale here, so it is left out to avoid a second identical
		// attempt.
		loadBundle(new Locale[]{locale,
					Locale.ENGLISH,Locale.GERMAN});
	    } else {
		loadBundle(new Locale[]{locale,defaultLocale,
					Locale.ENGLISH,Locale.GERMAN});
	    }
	}

	return bundle;
    }
    

    //--------------------------------------------------------------------
    // Lookups
    //--------------------------------------------------------------------


    private void loadBundle(Locale[] locs)
	throws MissingResourceException
    {
	ResourceBundle newbun= null;
	MissingResourceException exc= null;

	// A null or empty chain falls back to the JVM default locale so the loop runs at least once.
	if (locs == null || locs.length <= 0) {
	    locs= new Locale[]{ Locale.getDefault() };
	}

	// The first locale whose lookup succeeds wins; ResourceBundle.getBundle applies its own
	// candidate and default-locale fallback for each entry.
	for (int i= 0; i<locs.length; i++) {
	    try { 
		newbun= ResourceBundle.getBundle( baseName , locs[i]);
	    } catch (MissingResourceException e) {
		// Only the first failure is kept, so the exception reported is the one for the preferred
		// locale.
		if (exc == null) { exc= e;  }
	    }
	    
	    if (newbun != null) {
		bundle= newbun;
		bundleLocale= locs[i];

		// A stored exception means an earlier locale failed, so the warning names both the locale
		// used and the one requested.
		if (exc != null) {
		    System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
				       "using bundle '"+locs[i]+"' "+
				       "instead of '"+locs[0]+"' "+
				       "for '"+baseName+"'.");
		    
		}

		return;
	    }
	}

	// Every locale failed; the first exception is rethrown.
	if (exc != null) {
	    throw exc;
	} else {
	    // (newbun == null !)
	    throw new MissingResourceException("ERROR "+ResourceMessages.class.getName()+": "+
					       "no resource for language '"+locs[0]+"' "+
					       "for '"+baseName+"'.",baseName,"");
	}
    }


    //----------------------------------------------------------------------
    //
    //      Helper Methods
    //
    //----------------------------------------------------------------------

    /**
     * Private method used to lookup a message for the given label.
     * It resolves embedded label references and returns a handy
     * default, when no such entry is found.
     */
    private String lookup(String key) {
	ResourceBundle ctb= null;
	String val= null;
	
	try {
	    ctb= getBundle();
	    val= ctb.getString(key);
	} catch(MissingResourceException e) {
	    e.printStackTrace();

            // A missing bundle or key yields the key in braces, e.g. "{title}", so the text still
            // shows which entry was absent.
            return "{"+key+"}";
        }
	
	// check for a 'redirection' - reference to another message
	for (int citations= 0; true; citations++) {
	    // in case of too many redirections, report an error
	    if (citations >= 20) {
		// Reached after 20 hops, e.g. when "a" maps to "@a"; the lookup then returns "{a}".
		System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
				   "cyclic reference in '"+key+"'.");

		return "{"+key+"}";
	    }

	    // A value "@name" is replaced by the entry "name"; e.g. "a"="@b" and "b"="Hello" makes
	    // lookup("a") return "Hello".
	    if (! val.startsWith("@")) break;
	    // A lone "@" is kept as literal text.
	    if (val.length() < 2) break;

	    try {
		val= ctb.getString(val.substring(1));
	    } catch(MissingResourceException e) {
		// When the referenced key is missing, the current "@..." value is returned as it stands.
		break;
	    }
	}

	return val;
    }

    //----------------------------------------------------------------------
    //
    //      Standard Service
    //
    //----------------------------------------------------------------------

    public String getString(String key) {
	String val= lookup(key);

	try {
	    // Only named values are given here, so each placeholder, numeric ones included, is
	    // resolved by its text against params; a label absent from params prints as "{label}".
	    val= LabelledMessageFormat.formatNamed(val,
						   params);
	} catch (IllegalArgumentException e) {
	    System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
			               "unable to format '"+val+"' "+
			               "with the given params.");
	}

	return val;
    }
    
    public String getFormatted(String key,Object obj1) {
	String val= lookup(key);

	try {
	    // obj1 fills position 0 and later positions are resolved by label, so "{0} of {count}"
	    // takes obj1 and params.get("count").
	    val= LabelledMessageFormat.formatPositionalAndNamed(val,
								new Object[]{obj1},
								params);
	} catch (IllegalArgumentException e) {
	    System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
			               "unable to format '"+val+"' "+
			               "with the given params.");
	}

	return val;
    }


    public String getFormattedPair(String key,Object obj1,Object obj2) {
	String val= lookup(key);

	try {
	    val= LabelledMessageFormat.formatPositionalAndNamed(val,
								new Object[]{obj1,obj2},
								params);
	} catch (IllegalArgumentException e) {
	    System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
			               "unable to format '"+val+"' "+
			               "with the given params.");
	}

	return val;
    }
    

    //----------------------------------------------------------------------
    //
    //      Builder Entry-Points
    //
    //----------------------------------------------------------------------

    public Builder builder(String key) {
	// A null argument array makes the builder resolve every placeholder by label.
	return builderWithArgs( key, null );
    }
    
    public Builder builderWithArgs(String key, Object[] args) {
	Builder inst= this.new Builder(lookup(key), args);

	// The builder gets its own copy of the current params; later withParam calls override copied
	// entries without touching this instance's map.
	inst.withParams(params);

	return inst;
    }

    //----------------------------------------------------------------------
    //
    //      Nested Builder Class
    //
    //----------------------------------------------------------------------

    public class Builder {
	private final LabelledMessageFormat formatter;
	private final String    pattern;
	/**
	 * Shadows the outer params field; toString consults only this map.
	 */
	private final HashMap   params;
	private final Object[]  args;

	
	public Builder(String pattern_, Object[] args_) {
	    formatter= new LabelledMessageFormat(pattern_);
	    pattern= pattern_;
	    params= new HashMap();
	    args= args_;
	}

	public Builder withParam(String paramKey,
				 Object paramValue) {
	    params.put(paramKey,paramValue);
	    return this;
	}

	public Builder withParams(Map newParams) {
	    params.putAll(newParams);
	    return this;
	}

	public String toString() {
	    String val= null;
	    
	    try {
		// Formatting runs on each toString call, so params added after creation are used.
		if (args == null) {
		    val= formatter.format( formatter.resolveLabels(params) );
		} else {
		    val= formatter.format( formatter.resolveMixed(args,params) );
		}
	    } catch (IllegalArgumentException e) {
		System.err.println("WARNING "+ResourceMessages.class.getName()+": "+
				   "unable to format '"+pattern+"' "+
				   "with the given params.");
		
		// On a format failure the raw pattern is returned with its placeholders unfilled.
		return pattern;
	    }
	    
	    return val;
	}
    }
}
