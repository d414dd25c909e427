package com.renrolio.phl.shell;

// runs doWork() in a separate thread with a controlled timeout; allows the work to be interrupted

public abstract class ControlledFunction implements Runnable
{
	private Exception failure = null;
	private final int timeoutSeconds;

	public ControlledFunction( int timeoutSeconds )
	{
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * Runs doWork() on a new thread and waits up to timeoutSeconds, so 5 means 5000 ms. With 0,
	 * join(0) waits forever.
	 */
	public void runWithTimeout() throws InterruptedException, Exception
	{
		Thread th = new Thread( this ); // run in a separate thread (this)
		th.start();

		try
		{
			th.join( 1000 * timeoutSeconds ); // give it X mS to finish --- note: the join() is BLOCKING
		}
		catch ( InterruptedException x ) {}

		if ( th.isAlive() )
		{
			// A worker still alive at the deadline is interrupted and reported as
			// InterruptedException. Thread.stop is not supported on current runtimes.
			th.interrupt();
			throw new InterruptedException( "ControlledFunction: interrupted after " + timeoutSeconds + "s." );
		}

		// failure is written by the worker thread.
		if ( failure != null )
			throw failure;
		// if isAlive() == false, we are successful
	}

	public void run()
	{
		try
		{
			doWork(); // this guy actually runs the script or whatever
		}
		catch ( InterruptedException ix )
		{
		}
		catch ( Exception x )
		{
			this.failure = x;
		}
	}

	protected abstract void doWork() throws Exception;
}
