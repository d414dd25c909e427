package com.renrolio.phl.process;

/**
 * Helper class to run a function inside a thread observed by the caller.
 *
 * <pre>
 class RoundRobin extends ControlledFunction
 {
     public RoundRobin(int timeoutSeconds) {
	 super(timeoutSeconds);
     }

     protected void execute() throws Exception
     {
         for (int i = 0; i < 10; ++i) {
	     System.out.println("...at work...");
	     Thread.sleep(1000);
         }
     }

     public static void main(String[] args)
     {
         try {
	     RoundRobin sum = new RoundRobin(5);
             sum.runWithTimeout();
	     System.out.println("done!");
         }
         catch (InterruptedException timeout) {
             System.err.println("*timeout*");
         }
         catch (Exception error) {
             error.printStackTrace();
         }
     }
 }
 * </pre>
 *
 */
public abstract class ControlledFunction implements Runnable
{
    /** Exception on error, otherwise null. */
    private Exception error = null;

    /** Timeout in seconds. */
    private final int timeoutSeconds;

    /**
     * Seconds; runWithTimeout converts them to milliseconds as an int.
     */
    public ControlledFunction(final int seconds)
    {
        this.timeoutSeconds = seconds;
    }

    /**
     * Interface hook to be implemented by user.
     *
     * @throws Exception on error.
     */
    protected abstract void execute() throws Exception;

    // process control
    //=================

    /**
     * Start function execution in a thread, and block
     * on this call for the specified number of seconds.
     * When the execution exceeds the specified time limit,
     * the thread is terminated and an InterruptedException is thrown.
     *
     * @throws InterruptedException on timeout
     * @throws Exception on error
     */
    public void runWithTimeout() throws InterruptedException, Exception
    {
        Thread thread = new Thread(this);
        thread.start();

        // An interrupt of the caller falls through to the alive check below, so it is reported as
        // a timeout if the worker is still running.
        try {
            // A timeout of zero makes join wait without limit, and a negative one makes join throw
            // IllegalArgumentException.
            thread.join(this.timeoutSeconds * 1000);
        }
        catch (InterruptedException stop) { /* continue into exception handling*/ }

        if (thread.isAlive()) {
            // Interrupting ends a worker that waits or sleeps with an InterruptedException, which
            // run does not record as an error. Thread.stop is not supported on current runtimes.
            thread.interrupt();
            throw new InterruptedException("ControlledFunction: interrupted after " + this.timeoutSeconds + "s.");
        }
        else if (this.error != null) {
            // Rethrows the exception recorded by the worker; the completed join makes that write
            // visible here.
            throw this.error;
        }
    }

    /**
     * Thread runner delegates to derived implementation.
     */
    public void run()
    {
        try {
            this.execute();
        }
        catch (InterruptedException timeout) {
            /* interruption is not recorded as an error */
        }
        catch (Exception error) {
            // An InterruptedException from execute is not recorded here, so runWithTimeout then
            // returns normally.
            this.error = error;
        }
    }
}
