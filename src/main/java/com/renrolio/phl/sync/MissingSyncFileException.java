package com.renrolio.phl.sync;

import java.io.IOException;

/**
 * Thrown when a synclist.txt file includes a file that does not appear to exist
 * on the server. The {@link MirrorSync} will usually catch this and continue so
 * that other files will still be synchronized. Then the exception is thrown at
 * the end of that {@link MirrorSync}.
 */
public class MissingSyncFileException
	extends IOException
{
	/**
	 * The message quotes the URL of the missing file, not the synclist that listed it.
	 */
	public MissingSyncFileException(String url)
	{
		super(new StringBuffer()
			.append("Synclist containing missing file '")
			.append(url).append("'.")
			.toString());
	}
}
