/*
 * Static checks on the os.name system property, lower-cased and matched by prefix or substring,
 * plus an XDG desktop check that runs the env command and looks for XDG_CONFIG_DIRS or
 * XDG_DATA_DIRS in its output. Only a positive XDG result is cached; a negative result reruns the
 * command on each call.
 */
package com.renrolio.phl.support;

import com.renrolio.phl.shell.ShellCommand;

public class OperatingSystem {
    /**
     * Starts at -1, and only a positive check stores 2.
     */
    private static int xdgState = -1;

    public static boolean isXdgDesktop() {
        if (xdgState == 2) return true;
        if (!isUnixLike()) return false;
        String s = new ShellCommand("env").getOutput();
        // A null command output counts as not XDG.
        if (s == null) return false;
        boolean yes = (s.indexOf("XDG_CONFIG_DIRS") >= 0) || (s.indexOf("XDG_DATA_DIRS") >= 0);
        if (yes) xdgState = 2;
		return yes;
    }

    public static boolean isUnixLike() {
        String name = getLowerOsName();
        if (name.startsWith("linux")) return true;
        if (name.startsWith("sunos")) return true;
        if (name.startsWith("solaris")) return true;
        if (name.startsWith("mpe/ix")) return true;
        if (name.startsWith("hp-ux")) return true;
        if (name.startsWith("aix")) return true;
        if (name.startsWith("freebsd")) return true;
        if (name.startsWith("irix")) return true;
        // Any other name containing "unix" also counts.
        if (name.indexOf("unix") >= 0) return true;
        return false;
    }

    public static boolean isWindows() {
        String name = getLowerOsName();
        if (name.startsWith("windows")) return true;
        return false;
    }

    public static boolean isMac() {
        String name = getLowerOsName();
        if (name.startsWith("mac")) return true;
		return false;
    }

    public static String getOsName() {
    	return System.getProperty("os.name");
    }

    public static String getLowerOsName() {
        String name = getOsName();
        return name.toLowerCase();
    }
}
