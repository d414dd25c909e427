package com.renrolio.phl.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs the command inside the constructor. When it returns, the process has finished or been
 * abandoned, and a timeout or exec failure is recorded as text in errors instead of being thrown.
 */
public class ShellCommand extends ControlledFunction
{
	private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );


	private final String command;

	private Process process = null;

	/**
	 * -99999 stays the exit code whenever waitFor() did not return.
	 */
	private int exitCode = -99999;
	private StringBuffer output = new StringBuffer();
	private StringBuffer errors = new StringBuffer();

	private StreamGobbler outputGobbler = null;
	private StreamGobbler errorGobbler = null;

	public ShellCommand( String cmd )
	{
		this( cmd, 5 );
	}
	public ShellCommand( String cmd, int timeoutSeconds )
	{
		super( timeoutSeconds );

		this.command = cmd; // NOTE: must be set before calling run() [via run() inside runWithTimeout()]

		try
		{
			this.runWithTimeout();
		}
		catch( InterruptedException ie )
		{
			// The timed out process is ended first; that closes its pipes, so the gobblers stop at once.
			if ( this.process != null )
				this.process.destroy();
			this.errors.append( "command '" ).append( cmd ).append( "' aborted after " ).append( timeoutSeconds ).append( "s." );
		}
		catch( Exception f ) // other/specific exec-process fails
		{
			this.errors.append( f.getMessage() );
		}
		finally // *always* stop the gobblers and destroy the process
		{
			// This also runs after a timeout, so destroy() ends a process that outlived the
			// stopped worker thread.
			if ( this.outputGobbler != null )
				this.outputGobbler.stopGobbling();
			if ( this.errorGobbler != null )
				this.errorGobbler.stopGobbling();
			if ( this.process != null )
				this.process.destroy();
		}
	}

	@Override
	protected void doWork() throws Exception // overriden
	{
		// exec(String) splits the command on whitespace and runs no shell, so quotes, pipes and
		// redirects are passed through literally.
		this.process = Runtime.getRuntime().exec( this.command );

		InputStream out = this.process.getInputStream();
		// Both gobblers start before waitFor() so that both pipes are drained while the process
		// runs. A process that fills an undrained pipe blocks and never exits.
		if ( out != null )
			this.outputGobbler = new StreamGobbler( this, out, this.output );
		else
			System.err.println( "FATAL ShellExecuter.function: process '" + this.command + "' has no input stream... skipping" );

		InputStream err = this.process.getErrorStream();
		if ( out != null )
			this.errorGobbler = new StreamGobbler( this, err, this.errors );
		else
			System.err.println( "FATAL ShellExecuter.function: process '" + this.command + "' has no error stream... skipping" );

		// No input is given, so the stream is closed at once and a command reading it sees its end.
		this.process.getOutputStream().close();

		this.exitCode = this.process.waitFor(); // THIS is the thing that can maybe take a long time...
	}

	public String getOutput() { return output.toString(); } // accessor

	private static class StreamGobbler extends Thread
	{
		private final InputStream stream;
		private final StringBuffer buffer;

		private final Thread thread;
		private boolean running;

		private final ShellCommand owner;

		StreamGobbler( ShellCommand owner, InputStream stream, StringBuffer sb )
		{
			this.owner = owner;

			this.running = true;
			if ( stream == null )
				throw new IllegalArgumentException( "ERROR StreamGobbler: InputStream is null." );
			if ( sb == null )
				throw new IllegalArgumentException( "ERROR StreamGobbler: StringBuffer is null." );
			this.stream = stream;
			this.buffer = sb;
			// thread is this gobbler itself, so stopGobbling() joins this thread.
			this.thread = this;
			this.start();
		}

		public void stopGobbling()
		{
			// The reader drains the pipe to its end first, so no output is lost; running then ends
			// the thread. A readLine() blocked on an open pipe keeps waiting, so the join gives up
			// after 10 s.
			this.running = false;
			try {
				thread.join( 10000 );
			} catch ( InterruptedException ie ) {
				ie.printStackTrace();
			}
		}

		public void run()
		{
			try
			{
				while ( this.running )
				{
					try
					{
						InputStreamReader reader = new InputStreamReader( this.stream );
						BufferedReader br = new BufferedReader( reader );

						String line = null;
						while ( ( line = br.readLine() ) != null ) // pump-it-out
						{
							// Every line gets the platform separator, so a last line without a
							// newline gains one.
							this.buffer.append( line ).append( LINE_SEPARATOR );
						}
					}
					catch ( IOException iox )
					{
						// An IOException, for example after the stream is closed, ends the gobbler
						// quietly.
						return;
					}

					catch ( Exception e )
					{
						System.err.println( "ERROR StreamGobbler.run: while spooling results of command '" + this.owner.command + "'. " );
						e.printStackTrace();
						return;
					}
				}
			}
			finally // close the stream
			{
				try
				{
					if ( this.stream != null )
						this.stream.close();
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}
}
