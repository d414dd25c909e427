package com.renrolio.phl.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Open a socket in a separate thread so that slow or failed connections can time out.
 * Calling connect starts the thread and waits up to the timeout; the result is null
 * if no socket was opened in time.
 */
public class SocketOpener 
    implements Runnable 
{
    private String host;
    private int port, timeout;

    private Socket socket = null;
    private boolean abandoned = false;
    
    public SocketOpener(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * If the timeout passes first, null is returned even though the thread may still connect
     * later; such a late socket is closed at once.
     */
    public Socket connect() {
        Thread t = new Thread(this);

        try {
            t.start();
            // join(0) waits without limit, so a timeout of 0 disables the time limit.
            t.join(this.timeout);
        }
        catch(InterruptedException exc) { Thread.currentThread().interrupt(); }
        catch(Exception exc) { exc.printStackTrace(); }

        synchronized(this) {
            // A socket that connects after this is closed by run, as no caller takes it.
            this.abandoned = true;
            return this.socket;
        }
    }
    
    public void run() {
        try {
            // This connect has no timeout of its own; the limit comes only from join.
            Socket opened = new Socket(this.host, this.port);
            synchronized(this) {
                if(this.abandoned) { opened.close(); } else { this.socket = opened; }
            }
        }
        catch(UnknownHostException uhe) {
            System.err.println("Unknown host '"+this.host+"'.");
        }
        catch(IOException ioe) { 
            System.err.println("Bad IO on host '"+this.host+"': "+ioe);
        }
        catch(Exception exc) { 
            exc.printStackTrace(); 
        }
    }
}
