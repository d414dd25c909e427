package com.renrolio.phl.net;

import com.renrolio.phl.net.http.HttpClient;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Multi-host test for Internet connection.
 *
 */
public class OnlineChecker
{
    /** Helper. */
    private final Random random = new Random();

    /** Default host list. */
    private static final String[] DEFAULT_HOSTS = {
        "WWW.DENIC.DE",      // german registry
        "WWW.NIC.COM",       // registry
        "WWW.IANA.ORG",      // standards
        "WWW.ATT.COM",       // US provider
        "WWW.VERIZON.COM",   // "
    };

    /** Corresponding port numbers. */
    private static final int[] DEFAULT_PORTS = { 80,80,80,80,80 };

    /**
     * Total time budget for checkOnline; setTimeoutSeconds replaces it.
     */
    private static int DEFAULT_TIMEOUT_MS = 30000;

    private static int POLL_INTERVAL_MS = 200;

    private final String[] hosts;
    private final int[] ports;
    private final HostProbe[] probes;
    private int timeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * Written by probe threads and read by the waiting caller.
     */
    private volatile boolean reachable = false;

    public OnlineChecker() {
        this.hosts  = DEFAULT_HOSTS;
        this.ports  = DEFAULT_PORTS;
        this.probes = new HostProbe[this.hosts.length];
    }

    /**
     * Checks only this one host and port.
     */
    public OnlineChecker(final String host, int port) {
        this.hosts  = new String[] { host };
        this.ports  = new int[] { port };
        this.probes = new HostProbe[this.hosts.length];
    }

    /**
     * Converts to milliseconds; zero or negative values are not rejected.
     */
    public void setTimeoutSeconds(int seconds) {
        this.timeoutMs = seconds * 1000;
    }

    /**
     * Check if any of the host list are reachable. Block this caller.
     * Returns immediately when the first host was reached or until the timeout, whichever is first.
     *
     * @return true if any of the connection attempts succeeded within the specified timeout, otherwise false
     */
    public boolean checkOnline()
    {
        // Resets state so the checker can be reused. Probes from an earlier call are forgotten,
        // not stopped.
        reachable = false;
        for (int i = 0; i < probes.length; ++i) probes[i] = null;
        long startTime = System.currentTimeMillis();
        // reservedMs is capped at 5000 ms and is held back from the time shared out among the
        // probes.
        int reservedMs = Math.min(this.timeoutMs, 5000);

        // Probes start one at a time in random order, so repeated checks spread the load across
        // the hosts.
        for (int i = 0; i < probes.length && !this.reachable; ++i) {
            int index;
            // Picks a slot not yet used. This always terminates, because each pass leaves at least
            // one slot free.
            do {
                index = this.random.nextInt(probes.length);
            } while (this.probes[index] != null);
            this.probes[index] = new HostProbe(this.hosts[index], this.ports[index]);
            this.probes[index].start();

            // test that probe with a fraction of the timeout
            int maxWait = Math.max((this.timeoutMs - reservedMs) / probes.length, 2000);
            // Example: with 30000 ms and five hosts, each probe gets (30000 - 5000) / 5 = 5000 ms.
            // The wait never drops below 2000 ms.
            for (int waitedMs = 0; waitedMs < maxWait; waitedMs += POLL_INTERVAL_MS) {
                // Can only succeed after the last probe has been started, since any empty slot
                // counts as unfinished.
                if (allProbesReachable()) return reachable;
                else if (this.reachable) break;
                else sleepQuietly(POLL_INTERVAL_MS);
            }
        }

        // now those spawned:
        if (allProbesReachable()) return reachable;

        // startTime is the start of the call, so this loop ends at the overall timeout, which the
        // per-probe waits may already have used up.
        while (System.currentTimeMillis() - startTime < this.timeoutMs) {
             if (allProbesReachable()) return reachable;
             else if (this.reachable) break;
             else sleepQuietly(POLL_INTERVAL_MS);
        }

        // again:
        if (allProbesReachable()) return reachable;

        // Probes still running are left to finish on their own; the one-millisecond join barely
        // waits.
        for (HostProbe probe : this.probes) {
            if (probe != null) {
               try { probe.join(1); } catch (InterruptedException error) {}
               probe.release();
            }
        }

        return this.reachable;
    }

    private boolean allProbesReachable()
    {
        // True only when every slot holds a probe that has finished, whatever its result.
        for (HostProbe probe : this.probes) if (probe == null || !probe.isDone()) return false;
        return true;
    }

    private void sleepQuietly(final int millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException error) {}
    }

    /**
     * Worker tries an HTTP request to one host.
     */
    private class HostProbe extends Thread
    {
        private final String host;
        private final int port;
        private volatile boolean done = false;

        public HostProbe(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public boolean isDone() { return this.done; }

        public void run()
        {
            HttpClient client = new HttpClient();
            try {
                System.out.println("NOTICE: check for online (try '" + host + ":" + port + "')");
                // Any response that fetchString returns without throwing counts as online.
                client.fetchString(new URL("http://" + host + ":" + port));
                reachable = true;
            }
            catch (UnknownHostException error){
                System.out.println("NOTICE: bad check for online (try " + host + ":" + port + "): " + error);
            }
            catch(IOException error) {
                // fetchString stores the response code before rethrowing, so a 401 is visible
                // here.
                if (client.getResponseCode() == 401) {
                    reachable = true; // 401 is authorization required, given as valid answer
                }
                else {
                    System.out.println("NOTICE: bad check for online (try " + host + ":" + port + "): " + error);
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
            finally {
                // Set on every outcome so that the checker stops waiting on this probe.
                done = true;
            }
        }

        public void release() {}
    }
}
