package com.renrolio.phl.file;

import java.io.File;
import java.util.Random;

/**
 * Provide a lock file for lock management where another approach of file locking is not available.
 */
public class LockFile {

    private static final Random random = new Random();

    final private File tempDir = new File(System.getProperty("java.io.tmpdir"));
    private final File lockFile;
    private final int lifetime;
    private final long token;
    private final long expiryTime;

    private boolean acquired = false;
    private long storedToken = 0;
    private long storedExpiry = 0;

    /**
     * Create a LockFile instance with a given lock file, and a maximum life-time from the calling point in time.
     *
     * @param fileName the name of the file without any additional path information. The file path will be relative to the temp directory.
     * @param lifetime the lifetime number of milliseconds that the lock will be valid, before expiry, if not explicitly freed.
     */
    public LockFile(String fileName, int lifetime) {
        this.lockFile = new File(tempDir, fileName);
        this.lifetime = lifetime;
        // The expiry is fixed at construction; acquiring later does not extend it. Lifetime is in
        // milliseconds.
        this.expiryTime = System.currentTimeMillis() + lifetime;
        // The token lies in 0 to Integer.MAX_VALUE - 2 and is written as a decimal number.
        this.token = random.nextInt(Integer.MAX_VALUE - 1);
    }

    /**
     * Try to acquire the lock, if no one else has it.
     * If the lock expires, it is considered free.
     *
     * @return true if lock acquired and is now valid, false if not.
     */
    public synchronized boolean acquire() {
        // Once acquired, the file is never checked again by this instance.
        if (acquired) {
            return true; // previous success
        }
        // isLocked reads the file again on every call, so a lock taken meanwhile by another
        // process is seen.
        if (isLocked()) {
            return false; // someone else has it.
        }
        try {
            // A lock file that was missing (or bad, and so deleted) is created exclusively, so of
            // two processes that both found it free only one goes on. An expired one is
            // overwritten.
            if (storedExpiry <= 0 && !lockFile.createNewFile() && isLocked()) {
                return false; // another process created it first
            }
            // The file holds "{token|expiry}", for example "{42|1000}".
            FileUtils.writeStringToFile(lockFile, "{" + token + "|" + expiryTime + "}");
        } catch (Exception ouch) {
            System.err.println("Bad write on lock file '" + lockFile + "': " + ouch);
        }
        // WARN: for a case where we can't write to the lock file, we will always grant a lock,
        // by way of simply checking that no one else's lock is on the file.
        if (readLockFile()) {
            if (token == storedToken && expiryTime == storedExpiry) {
                // The lock file is removed when the JVM exits normally, unless another process
                // has taken the lock over after it expired.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        if (readLockFile() && token == storedToken) lockFile.delete();
                    }
                });
                this.acquired = true;
                return true; // we got it
            }
            // our token was not stored correctly, so we don't have the lock
            return false;
        } else {
            System.err.println("Bad write on lock file '" + lockFile + "'... ignoring lock");
            this.acquired = true;
            // file does not exist, or is not readable
            // we can't create, or read the lockfile, so we will return success.
            return true;
        }
    }

    /**
     * Return true if the lock-file is currently locked by some process,
     * including ourself.
     */
    public synchronized boolean isLocked() {
        readLockFile();
        // An expiry of 0 means the file was missing, malformed or rejected. In every such case the
        // file is deleted and the lock counts as free.
        if (storedExpiry <= 0) {
            // corrupt lock
            try {
                this.lockFile.delete();   // try to clean up
            } catch (Exception ouch) {
                System.err.println("Unable to delete bad lock file '" + lockFile + "': " + ouch);
            }
            return false;
        }
        // An expired lock counts as free even though its file stays on disk.
        return storedExpiry > System.currentTimeMillis();
    }

    private synchronized boolean readLockFile() {
        String text = null;
        try {
            if (lockFile.exists() == false) {
                storedToken = storedExpiry = 0;
                return false;
            }
            text = FileUtils.readFileToString(this.lockFile).trim();

            if (text.startsWith("{") == false || text.endsWith("}") == false) {
                System.err.println("Bad lock file '" + this.lockFile + "' content '" + text + "'.");
                storedToken = storedExpiry = 0;
                return false;
            }
            int pos = text.indexOf("|");
            if (pos < 0) {
                System.err.println("Bad lock file '" + this.lockFile + "' content '" + text + "'.");
                storedToken = storedExpiry = 0;
                return false;
            }
            // The token is the text between "{" and the first "|"; the expiry runs from there to
            // the closing "}".
            String token = text.substring(1, pos);
            String time = text.substring(pos + 1, text.length() - 1);
            // A non-numeric part throws NumberFormatException, which is caught below and treated
            // as a bad file.
            this.storedToken = Long.parseLong(token);
            this.storedExpiry = Long.parseLong(time);
            long delta = this.storedExpiry - System.currentTimeMillis();

            // An expiry more than 24 hours (86,400,000 ms) ahead is rejected as bad.
            if (delta > (24L * 60 * 60 * 1000)) {
                System.err.println("Bad lock file '" + this.lockFile + "' content '" + text + "' filetime '" + storedExpiry + "' too large '" + delta + "' (greater 90 days).");
                storedToken = storedExpiry = 0;
                return false;
            }
            return true;
        } catch (Exception ouch) {
            System.err.println("Bad lock file '" + this.lockFile + "' content '" + text + "': " + ouch);
            storedToken = storedExpiry = 0;
            return false;
        }
    }

}
