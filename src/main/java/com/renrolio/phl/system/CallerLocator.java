package com.renrolio.phl.system;

public class CallerLocator {
	/**
	 * @return the stack frame of the first caller outside this class and the given class, or "?"
	 */
	public static String findCaller(Class caller)
	{
		String ctrace = "?";
		try
		{
			// Dividing by zero throws, which captures the current stack trace.
			int i=1/0;
		}
		catch (Exception e)
		{
			String thisCls = CallerLocator.class.getName();
			String callerCls = caller.getName();
			StackTraceElement[] stackTrace = e.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++)
			{
				String fullCls = stackTrace[i].getClassName();
				if (fullCls!=null)
				{
					// This is a prefix match, so nested and anonymous classes such as Foo$1 are
					// skipped too.
					if (fullCls.startsWith(thisCls) || fullCls.startsWith(callerCls)) continue;
					ctrace = stackTrace[i].toString();
					break;
				}
			}
		}
		return ctrace;
	}
}
