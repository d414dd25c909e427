/*
 * Estimates the running Java version by probing for classes that first appeared in successive
 * releases, and caches the result after the first detection.
 */
package com.renrolio.phl.system;

public class JavaVersion 
{
private 				static    			boolean		detected		=	false;
private 				static    			float			version		=	0.0f;
 	
	public static float getVersion()
	{
		if (detected) return version;
		detectVersion();
		return version;
	} 
	
	private static synchronized void detectVersion()
	{
	try 
	{
			// Each level is assigned before the next release's class is probed. The first missing
			// class throws and leaves the last proven level; for example, a missing Executable
			// gives 1.7. The result never exceeds 1.8.
			version = 1.0F; 
			Class.forName("java.lang.Void");
			version = 1.1F; 
			Class.forName("java.lang.ThreadLocal");
			version = 1.2F; 
			Class.forName("java.lang.StrictMath");
			version = 1.3F; 
			Class.forName("java.lang.StackTraceElement");
			version = 1.4F; 
			Class.forName("java.lang.ProcessBuilder");
			version = 1.5F; 
			Class.forName("java.util.Deque");
			version = 1.6F; 
			Class.forName("java.util.Objects");
			version = 1.7F;
			Class.forName("java.lang.reflect.Executable");
			version = 1.8F;
		} 
		catch (Throwable t) 
		{	
			// Ignore 
		}
		detected = true;
	}
}
