package com.renrolio.phl.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utility for checking the writability of a directory.
 */
public class DirectoryChecker {

    /**
     * Make sure the given directory exists and it can be written into.
     * Throws an exception that explains the problem if any is found.
     *
     * @param dir the directory to test for writability.
     * @return true if the directory is writable, false if not.
     */
    public static boolean isWritable(File dir) throws IOException {

        // A missing directory is an exception, not a false result.
        if (dir.isDirectory() == false) {
            throw new IOException("No directory '" + dir + "'.");
        }

        File test = new File(dir, "canwrite.dat");
        try {
            if (dir.canWrite() == false) {
                return false;
            }
            // The boolean result is ignored; the exists and canWrite checks below decide the
            // outcome.
            test.createNewFile();
            // Backs up the finally delete if that delete fails.
            test.deleteOnExit();
            if (test.exists() == false || test.canWrite() == false) {
                return false;
            }
        } catch (IOException ouch) {
            throw new IOException("Unable to write into '" + dir + "': " + ouch);
        } catch (SecurityException ouch) {
            throw new IOException("Not allowed to write into '" + dir + "': " + ouch);
        } finally {
            // Runs on every path, including success.
            test.delete(); // attempt to delete
        }
        return true;
    }

    /**
     * Make sure the given directory exists and a file of the given size can be written into it.
     * Throws an exception that explains the problem if any is found.
     *
     * @param dir the directory to test.
     * @param kilobytes the required number of kilobytes that must fit in the directory.
     * @return true if a file of the requested size could be created, false if not.
     */
    public static boolean canAllocate(File dir, int kilobytes) throws IOException {
        if (dir.isDirectory() == false) {
            throw new IOException("No directory '" + dir + "'.");
        }

        RandomAccessFile ram = null;
        // Example: 10 kilobytes needs 10240 bytes.
        long reqLength = kilobytes * 1024L;
        File test = new File(dir, "emptyfile.dat");
        try {
            ram = new RandomAccessFile(test, "rw");
            // Writing the final byte extends the file to exactly reqLength. Zero or negative
            // kilobytes give a negative seek, which is reported as an IOException.
            ram.seek(reqLength - 1);
            ram.write(0);
            ram.close();
            // Nulled so the finally block does not close it a second time.
            ram = null;
            return test.length() == reqLength;
        } catch (IOException ouch) {
            throw new IOException("Unable to write to '" + test + "': " + ouch);
        } catch (SecurityException ouch) {
            throw new IOException("Not allowed to write to '" + test + "': " + ouch);
        } finally {
            if (ram != null) {
                try { ram.close(); } catch (IOException ouch) { ouch.printStackTrace(); }
            }
            // The test file is removed whether or not the allocation succeeded.
            test.delete(); // attempt to delete
        }
    }

}
