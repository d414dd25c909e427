/*
 * Runs the static main(String[]) of a class loaded by name through a given class loader, reporting
 * problems with that method as LinkageError.
 */
package com.renrolio.phl.launch;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MainLauncher {
    
    public static void runMain(String className, String[] args, ClassLoader classLoader) throws LinkageError{
        Class clazz;
        try {
            // The true flag runs static initializers now. An Exception such as
            // ClassNotFoundException is printed and the call returns quietly, while Errors thrown
            // during initialization propagate.
            clazz = Class.forName(className, true, classLoader);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Class[] paramTypes = new Class[] { args.getClass() };
        try {
            Method mainMethod = clazz.getMethod("main", paramTypes);
            mainMethod.setAccessible(true);
            // A method that is found but is not void or not static is rejected before any call is
            // made.
            if (mainMethod.getReturnType() != Void.TYPE) {
                throw new LinkageError("'" + className + ".main()' does not return void.");
            }
            int modifiers = mainMethod.getModifiers();
            if (!Modifier.isStatic(modifiers)) {
                throw new LinkageError("'" + className + ".main()' is not static.");
            }
            if (!Modifier.isPublic(modifiers)) {
                throw new LinkageError("'" + className + ".main()' is not public.");
            }
            Object[] params = new Object[] { args };
            try {
                // The method is static, so the target is null. Anything main throws comes back
                // wrapped in InvocationTargetException and, after its stack trace is printed, is
                // reported as a LinkageError.
                mainMethod.invoke(null, params);
            } catch (Exception e) {
                e.printStackTrace();
                throw new LinkageError("unable to call '" + className + ".main()'. " + e);
            }
        } catch (LinkageError le) {
            throw le;
        } catch (NoSuchMethodException mme) {
            throw new LinkageError("no such method '" + className + ".main(String[] args)'. ");
        } catch (Exception e) {
            e.printStackTrace();
            throw new LinkageError("unable to prepare '" + className + ".main(String[] args)'. " + e);
        }	
    }
    
}
