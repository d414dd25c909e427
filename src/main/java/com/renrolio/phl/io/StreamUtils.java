/*
 * Copies bytes from one stream to another through buffered wrappers, and reads a whole byte stream
 * into a String. The public readString overloads cast their charset argument to Object so that
 * they all reach one private path, where fillBuffer picks the InputStreamReader constructor by the
 * argument's runtime type. copy closes both streams when it finishes, while readString leaves its
 * stream open.
 */
package com.renrolio.phl.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class StreamUtils
{
	private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
	/**
	 * Chunk size used by the two-argument copy: each read fills at most this many bytes.
	 */
	private static int BUFFER_SIZE = 16384; // big-buffer transfer to read/write files or other streams

	public static void copy( InputStream in, OutputStream out ) throws IOException
	{
		copy( in, out, BUFFER_SIZE );
	}
	public static void copy( InputStream in, OutputStream out, int bufferSize ) throws IOException
	{
		BufferedInputStream  iFile = null;
		BufferedOutputStream oFile = null;

		try
		{
			iFile = new BufferedInputStream( in );
			oFile = new BufferedOutputStream( out );

			byte[] data = new byte[ bufferSize ];
			// Loops until read returns -1 at end of stream, and each pass writes only the readLen
			// bytes just read, so a last read of 100 bytes writes 100 and not bufferSize.
			for ( int readLen; ( readLen = iFile.read( data ) ) > -1; )
				oFile.write( data, 0, readLen );
			// Flushed here, so a failed write of the last buffered bytes reaches the caller.
			oFile.flush();
		}

		// FINALLY, close the streams
		finally
		{
			// Closing a wrapper also closes the caller's stream beneath it, so in and out cannot
			// be used after copy returns.
			if ( iFile != null ) { try { iFile.close(); } catch ( IOException x ) {} }
			// The bytes were flushed above, so an IOException from closing oFile is ignored.
			if ( oFile != null ) { try { oFile.close(); } catch ( IOException x ) {} }
		}
	}

	public static String readString( InputStream in ) throws IOException
	{
		// The cast picks the private overload; null later selects the platform default charset.
		return readString( in, (Object)null );
	}
	public static String readString( InputStream in, String charsetName ) throws IOException
	{
		return readString( in, (Object)charsetName );
	}
	public static String readString( InputStream in, Charset charset ) throws IOException
	{
		return readString( in, (Object)charset );
	}
	public static String readString( InputStream in, CharsetDecoder charsetDecoder ) throws IOException
	{
		return readString( in, (Object)charsetDecoder );
	}
	private static String readString( InputStream in, Object charset ) throws IOException
	{
		return readIntoBuffer( in, charset ).toString();
	}

	private static StringBuffer readIntoBuffer( InputStream in, Object charset ) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		fillBuffer( sb, in, charset );
		return sb;
	}

	private static void fillBuffer( StringBuffer sb, InputStream in, Object charset ) throws IOException
	{
		InputStreamReader reader;

		// A String names a charset, and an unsupported name throws UnsupportedEncodingException.
		// Null or any other type falls back to the platform default.
		if ( charset == null )
			reader = new InputStreamReader( in );
		else if ( charset instanceof String )
			reader = new InputStreamReader( in, (String)charset );
		else if ( charset instanceof Charset )
			reader = new InputStreamReader( in, (Charset)charset );
		else if ( charset instanceof CharsetDecoder )
			reader = new InputStreamReader( in, (CharsetDecoder)charset );
		else
			reader = new InputStreamReader( in );

		// The reader is never closed, so in stays open for the caller to close.
		char[] cbuf = new char[ 2048 ];
		for ( int readLen; ( readLen = reader.read( cbuf ) ) > -1; )
			sb.append( cbuf, 0, readLen );
	}
}
