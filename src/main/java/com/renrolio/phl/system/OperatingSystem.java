/*
 * Classifies the host operating system by matching the lowercased os.name property against known
 * prefixes, and detects an XDG desktop from the environment.
 */
package com.renrolio.phl.system;

import com.renrolio.phl.process.ShellCommand;

/**
 * Queries which operating system the program runs on.
 */
public class OperatingSystem 
{

/**
 * Stays -1 until XDG is detected, then becomes 2. Only a positive result is cached, so a negative
 * check reruns the env command on every call.
 */
private static 				int			xdgState		=	-1;

	/**
	 * @return true if running on a Unix whose environment defines XDG directories
	 */
	public static boolean isXdgDesktop()
	{
		if (xdgState == 2) return true;
		if (!isUnix()) return false;
		// Looks for either variable name anywhere in the env output; a null output counts as not
		// XDG.
		String envResponse = new ShellCommand("env").getOutput();
		if (envResponse == null) return false;
		boolean isXdg =		envResponse.indexOf("XDG_CONFIG_DIRS") >= 0
								||	envResponse.indexOf("XDG_DATA_DIRS") 	>= 0;
		if (isXdg) xdgState = 2;
		return isXdg;
	}
	/**
	 * 
	 * @return true if flavor of unix
	 */
	public static boolean isUnix()
	{
		String os = getOsNameLower();
		if (os.startsWith("linux")) 	return true;
		if (os.startsWith("sunos")) 	return true;
		if (os.startsWith("solaris"))	return true;
		if (os.startsWith("mpe/ix")) 	return true;
		if (os.startsWith("hp-ux")) 	return true;
		if (os.startsWith("aix")) 		return true;
		if (os.startsWith("freebsd")) return true;
		if (os.startsWith("irix")) 	return true;
		if (os.indexOf("unix") >= 0)	return true;

		return false;
	}

	public static boolean isWindows()
	{
		if (getOsNameLower().startsWith("windows"))
		{
			return true;
		}
		return false;
	}

	public static boolean isMac()
	{
		if (getOsNameLower().startsWith("mac"))
		{
			return true;
		}
		return false;
	}

	public static String getOsName()
	{
		String os = System.getProperty("os.name"); // TODO catch security excep
		// A missing property yields an empty string, so every check then returns false rather than
		// failing.
		return os == null ? "" : os;
	}

	public static String getOsNameLower()
	{
		return getOsName().toLowerCase();
	}
}
