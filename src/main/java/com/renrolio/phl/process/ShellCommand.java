package com.renrolio.phl.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Helper class to execute shell command, providing timeout feature and asynchronic input/output handling.
 *
 */
public class ShellCommand extends ControlledFunction
{
    /** Default newline string. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final String command;
    private final String input;
    private Process process = null;
    private int exitCode = -99999; // some unlikely value (zero and -1 are as planned or error)
    private StringBuffer stdout = new StringBuffer();
    private StringBuffer stderr = new StringBuffer();
    private StreamGobbler outputGobbler = null;
    private StreamGobbler errorGobbler = null;

    public ShellCommand(final String cmd)
    {
        // Runs the command at once with no standard input and a five-second limit.
        this(cmd, null, 5);
    }

    /**
     * The command runs inside the constructor. When it returns, the process has ended, been
     * stopped at the timeout, or failed to start.
     */
    public ShellCommand(final String cmd, final String in, final int timeoutSeconds)
    {
        super(timeoutSeconds);
        this.command = cmd;
        this.input = in;

        try {
            this.runWithTimeout();
        }
        catch (InterruptedException timeout) {
            // Timeouts and failures are reported by appending to the error buffer; the constructor
            // never throws for them. A timed out process is ended first, which closes its pipes,
            // so the gobblers below stop at once.
            if (this.process != null) this.process.destroy();
            this.stderr.append("command '" + cmd + "' aborted after " + timeoutSeconds + "s.");
        }
        catch (Exception error) {
            this.stderr.append(error.getMessage());
        }
        finally {
            // Gobblers are shut down before the process is destroyed, and each shutdown waits up
            // to ten seconds for its reader thread to read the output to its end.
            if (this.outputGobbler != null) this.outputGobbler.shutdown();
            if (this.errorGobbler  != null) this.errorGobbler.shutdown();
            if (this.process != null) this.process.destroy();
        }
    }

    /**
     {@inheritDoc}
     */
    @Override
    protected void execute() throws Exception
    {
        // Runtime.exec(String) splits the command on whitespace and does not go through a shell,
        // so quoting, pipes and redirects are not interpreted.
        this.process = Runtime.getRuntime().exec(this.command);

        InputStream inputStream = this.process.getInputStream();
        if (inputStream != null) {
            // Output is drained on its own thread. A process whose pipe buffer fills up blocks,
            // and waitFor would then never return.
            this.outputGobbler = new StreamGobbler(inputStream, this.stdout);
        }
        else {
            System.err.println("FATAL ShellExecuter.function: process '" + this.command + "' has no input stream... skipping");
        }

        InputStream errorStream = this.process.getErrorStream();
        if (inputStream != null) {
            this.errorGobbler = new StreamGobbler(errorStream, this.stderr);
        }
        else {
            System.err.println("FATAL ShellExecuter.function: process '" + this.command + "' has no error stream... skipping");
        }

        // NOTE: must close stream (otherwise process blocks)
        if (this.input != null) {
            // println appends the platform line separator after the input.
            PrintStream writer = new PrintStream(this.process.getOutputStream());
            writer.println(this.input);
            writer.close();
        } else {
            // Without input the stream is closed at once, so a command reading it sees its end.
            this.process.getOutputStream().close();
        }

        // Blocks until the process exits. If the time limit passes first, the worker is
        // interrupted and exitCode keeps its initial value.
        this.exitCode = this.process.waitFor();
    }

    /**
     * Return STDOUT however collected before timeout or error.
     */
    public String getOutput() {
        // May be partial after a timeout or error.
        return this.stdout.toString();
    }

    /**
     * Return STDERR, with the timeout or start failure appended if there was one.
     */
    public String getErrors() {
        return this.stderr.toString();
    }

    /**
     * Return the exit code, or -99999 if the command did not end by itself.
     */
    public int getExitCode() {
        return this.exitCode;
    }

    /**
     * Reads from the specified input stream until shutdown() is called. The
     * <code>StreamGobbler</code> continously appends any data read to
     * the specified <code>StringBuffer</code>.
     */
    private class StreamGobbler extends Thread
    {
        //
        // properties
	//

        /** Output or error stream. */
        private final InputStream stream;

        /** Output or error result. */
        private final StringBuffer buffer;

        /** This thread, for stopping purposes. */
        private final Thread worker;

        /** Running state. */
        private boolean running = true;

        //
        // constructor
        //

        StreamGobbler(InputStream source, StringBuffer target)
        {
            if (source == null)
                throw new IllegalArgumentException("ERROR StreamGobbler: InputStream is null.");

            if (target == null)
                throw new IllegalArgumentException("ERROR StreamGobbler: StringBuffer is null.");

            this.stream = source;
            this.buffer = target;
            // Kept so that shutdown can join this same thread.
            this.worker = this;
            // Reading starts inside the constructor, before the caller has stored the reference.
            this.start();
        }

        //
        // api
        //

        /**
         * Stop processing.
         */
        public void shutdown() {

            // The reader drains the stream to its end first, so no output is lost; the flag then
            // ends the thread.
            this.running = false;
            try {
                this.worker.join(10000);
            }
            catch (InterruptedException error) {
                error.printStackTrace();
            }
        }

        //
        // hooks
        //

        public void run()
        {
            try {
                while (this.running) {
                    try {
                        InputStreamReader reader = new InputStreamReader(stream);
                        BufferedReader bufReader = new BufferedReader(reader);

                        String line = null;

                        while ((line = bufReader.readLine()) != null) {
                            this.buffer.append(line);
                            this.buffer.append(LINE_SEPARATOR);
                        }
                    }
                    catch (IOException error) {
                        // An I/O error, such as the stream being closed when the process is
                        // destroyed, ends the thread without a report.
                        return;
                    }
                    catch (Exception error) {
                        System.err.println("ERROR StreamGobbler.run: while spooling results of command '" + command + "'. ");
                        error.printStackTrace();
                        return;
                    }
                }

            }
            finally {
                try {
                    // The stream is closed on every exit path, including after shutdown.
                    if (stream != null) stream.close();
                }
                catch (Exception error) { error.printStackTrace(); }
            }
        }
    }
}
