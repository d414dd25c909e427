/*
 * Loads a class by name through the given loader, initializing it, and invokes its main(String[])
 * with the supplied arguments. If Class.forName throws an Exception, its stack trace is printed
 * and the call returns without running anything. After that, a main that is missing, non-void,
 * non-static or non-public, or that fails when invoked, is reported as a LinkageError.
 */
package com.renrolio.phl.launcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MainRunner {
  public static void runMain(String className, String[] args, ClassLoader loader) throws LinkageError {
    Class classToRun = null;

    try {
      classToRun = Class.forName(className, true, loader);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    Class []params = new Class[1];
    // The parameter type comes from args itself, so the lookup is for main(String[]).
    params[0]= args.getClass();

    try {
      Method main = classToRun.getMethod("main",params);
      main.setAccessible(true);

      if(main.getReturnType() != Void.TYPE) {
        throw new LinkageError("'" + className + ".main()' does not return void.");
      }

      int modifier = main.getModifiers();

      if(!Modifier.isStatic(modifier)) {
        throw new LinkageError("'" + className + ".main()' is not static.");
      }

      if(!Modifier.isPublic(modifier)) {
        throw new LinkageError("'" + className + ".main()' is not public.");
      }

      Object []cmdArgs = new Object[1];
      cmdArgs[0] = args;

      try {
        main.invoke(null,cmdArgs);
      } catch (Exception e) {
        e.printStackTrace();
        throw new LinkageError("unable to call '" + className + ".main()'. " + e);
      }
    } catch (LinkageError e2) {
      throw e2;
    } catch (NoSuchMethodException e1) {
      throw new LinkageError("no such method '" + className + ".main(String[] args)'. ");
    } catch (Exception e) {
      e.printStackTrace();
      throw new LinkageError("unable to prepare '" + className + ".main(String[] args)'. " + e);
    }
  }
}
