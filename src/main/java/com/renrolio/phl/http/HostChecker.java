package com.renrolio.phl.http;

import com.renrolio.phl.proxy.ProxyConfig;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Perform a quick online test to check if a network connection exists by running a set of threads,
 * each of which is hitting a host on one tcp port.
 * As soon as a connection is established to one server, it is assumed that an internet
 * connection exists.<br>
 * A cached proxy configuration will overrule the real host and port for hitting the server and
 * will then be used instead.<p>  
 * Note that this code does not read or write any data or send a request to a server. 
 */
public class HostChecker {
            
    private final Random random = new Random();

    /**
     * Parallel to ports: hosts[i] is probed on ports[i]. The first ten entries use port 53, the
     * last ten port 80.
     */
    private static final String [] hosts = new String [] { 
            "A.ORSN-SERVERS.NET", "A.PUBLIC-ROOT.COM", "A.ROOT-SERVERS.NET",
            "B.ORSN-SERVERS.NET", "B.PUBLIC-ROOT.COM", "B.ROOT-SERVERS.NET",
            "C.ORSN-SERVERS.NET", "C.PUBLIC-ROOT.COM", "C.ROOT-SERVERS.NET",
            "DNS.VENDOR.example",

            "A.ORSN-SERVERS.NET", "A.PUBLIC-ROOT.COM", "A.ROOT-SERVERS.NET",
            "B.ORSN-SERVERS.NET", "B.PUBLIC-ROOT.COM", "B.ROOT-SERVERS.NET",
            "C.ORSN-SERVERS.NET", "C.PUBLIC-ROOT.COM", "C.ROOT-SERVERS.NET",
            "WWW.VENDOR.example"
        };
        
    private static final int [] ports = new int [] { 
            53, 53, 53,
            53, 53, 53,
            53, 53, 53,
            53,   // dns
            
            80, 80, 80,
            80, 80, 80,
            80, 80, 80,
            80 };

    
    /**
     * One slot per host entry. Slots and done flags are reused by every call to check().
     */
    private ProbeThread [] workers = new ProbeThread[hosts.length];
    private boolean [] done = new boolean[workers.length];
        
    /**
     * Volatile because probe threads set it while check() reads it from the calling thread.
     */
    private volatile boolean found = false;
    
	/**
	 * Performs the online tests.
	 * @return  boolean, true if an internet connection is likely.
	 */
    public boolean check() {
        this.found = false;
        
        for(int pass=0; pass<done.length; pass++) { 
            done[pass] = false; 
        } 
            
        // start a few processes.
        for(int pass=0; pass<workers.length && !this.found; pass++) { 
            int next = 0;
            while(true) {
                // The index is random, so the same host may be probed more than once in a single
                // check.
                next = random.nextInt(workers.length);
                if(!done[pass]) { break; }
            }
            workers[pass] = new ProbeThread(this, hosts[next], ports[next]);
            workers[pass].start();
            done[pass] = true;
            
            // Delay shrinks by 20 ms per pass: pass 0 waits 500 ms, pass 10 waits 300 ms, and from
            // pass 15 on the 200 ms floor applies.
            int nap = 500-pass*20, minnap = 200;
            if(nap<minnap) { nap = minnap; }
                
            this.pause(nap);
        } 
            
        if(!found) {
            // Extra grace for threads still connecting when no probe has succeeded yet.
            this.pause(2000);
        }
        
        for(int pass=0; pass<workers.length; pass++) { 
            if(workers[pass] != null) {
                // Waits at most 1 ms per thread, so only sockets already opened are closed here.
                try { workers[pass].join(1L); } catch(InterruptedException ie) { }
                workers[pass].closeSocket();
            }
        }
        
        return this.found;
    }

    private void pause(int nap) {
        try { Thread.sleep(nap); } 
        catch(InterruptedException ie) { }
    }
    
    private static class ProbeThread extends Thread {

        private final String host;
        private final int port;
        private Socket socket;
        private final HostChecker owner;
        
        public ProbeThread(HostChecker owner, String host, int port) {
            this.owner = owner;
            this.host = host;
            this.port = port;
        }

        public void run() {
            try {
                ProxyConfig pc = ProxyConfig.lookup(this.host);
                
                // A proxy for the host replaces both target host and port.
                int p = pc != null ? pc.getPort() : this.port;
                String h = pc != null ? pc.getHost() : this.host;
                    
                if(pc != null) {
                    System.out.println("NOTICE: skip online check for '"+this.host+"', testing proxy '"+h+":"+p+"' only.");
                }
                
                // An established connection alone counts as success; nothing is sent or read.
                this.socket = new Socket(h, p);
                
                // we got a connection!
                if(!this.owner.found) {
                    this.owner.found = true;
                }
                // Nothing is sent, so the socket is closed here, also when check() has stopped
                // waiting for this thread.
                closeSocket();
            }

            catch(UnknownHostException uhe) { }
            catch(IOException ioe) { }
            catch(Exception exc) { exc.printStackTrace(); }
        }
        
        public void closeSocket() {
            if(this.socket != null) {
                try { this.socket.close(); }
                catch(Exception exc) { exc.printStackTrace(); }
            }
        }

    }

}
