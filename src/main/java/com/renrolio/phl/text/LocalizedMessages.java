/*
 * Looks up message texts in a resource bundle named after a class and formats them with
 * NamedMessageFormat. getBundle loads the bundle through a chain of fallback locales and caches
 * it, and lookupText follows '@key' references between entries. getMessage formats at once, while
 * createMessage returns a Message that formats only when toString is called. In getMessage,
 * missing keys and failed formatting print a warning and give '{key}' or the unformatted text
 * instead of an exception.
 */
package com.renrolio.phl.text;

import com.renrolio.phl.system.CallerLocator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessages {

  /**
   * Language of the JVM's user.language property; it is the second fallback when it differs from
   * the requested locale.
   */
  private final Locale systemLocale = new Locale(System
      .getProperty("user.language"));

  protected ResourceBundle bundle = null;
  protected Locale bundleLocale = null;

  private final Locale locale;
  private final String bundleName;
  private Map parameters = new HashMap();

  /**
   * The no-argument form names the bundle after the runtime class, so a subclass looks up its own
   * bundle.
   */
  public LocalizedMessages() {
    locale = Locale.getDefault();
    bundleName = getClass().getName();
  }

  public LocalizedMessages(final Class resourceCls) {
    locale = Locale.getDefault();
    bundleName = resourceCls.getName();
  }

  public synchronized ResourceBundle getBundle() throws MissingResourceException {
    // The cached bundle is reused only when it was loaded for locale itself. A bundle found
    // through a fallback locale fails this check, so the search repeats on each call.
    if (bundle != null && bundleLocale != null && bundleLocale.equals(locale)) {
      return (bundle);
    }

    // Search order: the requested locale, then the system language if it differs, then English,
    // then German.
    if (systemLocale.equals(locale)) {
      loadBundle(new Locale[] { locale, Locale.ENGLISH, Locale.GERMAN });
    } else {
      loadBundle(new Locale[] { locale, systemLocale, Locale.ENGLISH,
          Locale.GERMAN });
    }

    return (bundle);
  }

  private void loadBundle(Locale locales[]) throws MissingResourceException {
    if (locales == null || locales.length <= 0) {
      locales = new Locale[] { Locale.getDefault() };
    }

    ResourceBundle bundle = null;
    MissingResourceException firstEx = null;
    // The first locale for which ResourceBundle.getBundle returns a bundle wins, and a warning is
    // printed when an earlier locale failed.
    for (int i = 0; i < locales.length; i++) {
      try {
        bundle = ResourceBundle.getBundle(bundleName, locales[i]);
      } catch (MissingResourceException ex) {
        if (firstEx == null) {
          firstEx = ex;
        }
      }
      if (bundle != null) {
        this.bundle = bundle;
        this.bundleLocale = locales[i];
        if (firstEx != null) {
          System.out.println("WARNING " + LocalizedMessages.class.getName()
              + ": using bundle '" + locales[i] + "' instead of '"
              + locales[0] + "' for '" + bundleName + "'.");
        }
        return;
      }
    }

    // When every locale fails, the first exception is rethrown.
    if (firstEx != null) {
      throw (firstEx);
    } else {
      throw (new MissingResourceException("ERROR "
          + LocalizedMessages.class.getName() + ": no resource for language '"
          + locales[0] + "' for '" + bundleName + "'.", bundleName, ""));
    }
  }

  private String lookupText(String key) {
    String textPattern;
    try {
      ResourceBundle bundlePrf = getBundle();
      int citations = 0;
      textPattern = bundlePrf.getString(key);
      while (true) {
        if (!textPattern.startsWith("@")) {
          break;
        } else if (textPattern.length() < 2) {
          break;
        }
        try {
          textPattern = bundlePrf.getString(textPattern.substring(1));
          citations++;
        } catch (MissingResourceException mreEx) {
          // Unable to proceed citation
          break;
        }
        if (citations >= 20) {
          System.err.println("WARNING " + LocalizedMessages.class.getName()
              + ": cyclic reference in '" + key + "'.");
          textPattern = "{" + key + "}";
          break;
        }
      }
    } catch (MissingResourceException mreEx) {
      System.err.println("WARNING Missing resource {" + key + "} for " + CallerLocator.findCaller(LocalizedMessages.class));
      // A missing bundle or key yields '{key}', so the output still shows which entry is absent.
      textPattern = "{" + key + "}";
    }
    return (textPattern);
  }

  public String getMessage(String key) {
    String text = lookupText(key);
    try {
      // Named placeholders are filled from parameters; if formatting fails, the unformatted text
      // is returned.
      return(NamedMessageFormat.formatNamed(text, parameters));
    } catch (IllegalArgumentException ex) {
      System.err.println("WARNING " + LocalizedMessages.class.getName()
          + ": unable to format '" + text + "' with the given params.");
      return(text);
    }
  }

  public String getMessage(String key, Object arg0) {
    String text = lookupText(key);
    try {
      // The argument fills {0}, while named placeholders take indices from 50 upwards, so both
      // kinds can appear in one text.
      return(NamedMessageFormat.formatWithArgs(text, new Object[] { arg0 }, parameters));
    } catch (IllegalArgumentException ex) {
      System.err.println("WARNING " + LocalizedMessages.class.getName()
          + ": unable to format '" + text + "' with the given params.");
      return(text);
    }
  }

  public String getMessage(String key, Object arg0, Object arg1) {
    String text = lookupText(key);
    try {
      return(NamedMessageFormat.formatWithArgs(text, new Object[] { arg0, arg1 }, parameters));
    } catch (IllegalArgumentException ex) {
      System.err.println("WARNING " + LocalizedMessages.class.getName()
          + ": unable to format '" + text + "' with the given params.");
      return(text);
    }
  }
  
  public Message createMessage( String key ){
    return( createMessage(key, null));
  }
  
  /**
   * The pattern is compiled when the Message is built, so an unmatched brace throws
   * IllegalArgumentException here rather than in toString. parameters is copied into the Message's
   * own map, and withArg entries added later override those values.
   */
  public Message createMessage( String key, Object[] args){
    Message msg = new Message(lookupText(key), args);
    msg.withArgs(parameters);
    return( msg );
  }


  public class Message {
    private final NamedMessageFormat formatter;
    private final String pattern;
    private final HashMap arguments;
    private final Object[] positionalArgs;

    public Message(String pattern, Object[] positionArgs){
      this.formatter = new NamedMessageFormat(pattern);
      this.pattern = pattern;
      this.arguments = new HashMap();
      this.positionalArgs = positionArgs;
    }

    public Message withArg(String name, Object arg){
      arguments.put(name, arg);
      return(this);
    }

    public Message withArgs(Map argumentsSet){
      arguments.putAll(argumentsSet);
      return(this);
    }

    @Override
    public String toString(){
      try {
        // Without positional args only named placeholders are resolved; otherwise fillArguments
        // places the positional args first and the named values from index 50.
        if( positionalArgs == null ){
          return( formatter.format(formatter.resolveArguments(arguments)) );
        }
        return( formatter.format(formatter.fillArguments(positionalArgs, arguments)) );
      } catch( IllegalArgumentException ex ){
        System.err.println("WARNING " + LocalizedMessages.class.getName()
            + ": unable to format '" + pattern + "' with the given params.");
        return( pattern );
      }
    }
  }

}
