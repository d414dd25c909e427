package com.renrolio.phl.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import com.renrolio.phl.io.StreamUtils;

/**
 * Utility methods for basic file I/O operations.
 *
 */
public class FileUtils {

    /**
     * The line-terminator defined by the system.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Given a full file path, return the extension text.
     * @param filePath the full file path to operate on
     * @return the extension text.
     */
    public static String getExtension(String filePath) {
        if (filePath == null) throw new NullPointerException("filePath is null.");
        // The last dot in the string is used, so "a.tar.gz" gives "gz" and "name." gives an empty
        // string.
        int pos = filePath.lastIndexOf('.');
        // Null, not an empty string, signals that the file name has no dot at all; a dot in a
        // folder name does not count.
        if (pos < 0 || pos < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf(File.separatorChar))) return null; // there is no extension
        return filePath.substring(pos + 1, filePath.length());
    }

    /**
     * Given a file, return the extension text.
     * @param file the file to operate on
     * @return the extension text.
     */
    public static String getFileExtension(File file) {
        // Uses the path as given, not the canonical one; a null file throws here when
        // dereferenced.
        return getExtension(file.toString());
    }

    /**
     * Write a string into a file. The text will be written exactly
     * as supplied, without any additional line-terminators. If the file does not exist, it
     * will be created. Any existing contents will be overwritten.
     * @param file the file to write into
     * @param contents the string to write
     * @throws IOException if any I/O error occurs
     */
    public static void writeStringToFile(File file, String contents) throws IOException {
        FileWriter fout = null;
        try {
            // FileWriter truncates any existing file and encodes with the platform default
            // charset.
            fout = new FileWriter(file);
            fout.write(contents);
            // Closing flushes the buffered text, so a failure there, such as a full disc, is
            // thrown to the caller.
            fout.close();
        } finally {
            if (fout != null) {
                // Errors of this second close are dropped so they never replace an exception
                // already thrown by write or the first close.
                try { fout.close(); } catch (IOException ignore2) {}
            }
        }
    }

    /**
     * Copy data from a sourceFile into a destFile.
     * @param sourceFile the source file to read from.
     * @param destFile the destination file to write to.
     * @exception IOException if bad I/O occurs.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile == null) {
            throw new NullPointerException("sourceFile is null.");
        }
        if (destFile == null) {
            throw new NullPointerException("destFile is null.");
        }
        if (sourceFile.isDirectory()) {
            throw new IllegalArgumentException("sourceFile is a directory.");
        }
        if (destFile.isDirectory()) {
            throw new IllegalArgumentException("destFile is a directory.");
        }

        // Canonical paths resolve "..", "." and links, so two different File objects naming one
        // file compare equal. Copying a file onto itself would truncate it when the output stream
        // opens, before anything is read.
        String s1 = sourceFile.getCanonicalPath();
        String s2 = destFile.getCanonicalPath();
        if (s1.equals(s2)) {
            return; // the same file.  The destination file will not be changed.
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(sourceFile);
            // The source is opened first, so a missing source fails before the destination is
            // created or truncated.
            outStream = new FileOutputStream(destFile);
            StreamUtils.copy(inStream, outStream);
        } finally {
            if (inStream != null) {
                try { inStream.close(); } catch (IOException ignore) {}
            }
            if (outStream != null) {
                try { outStream.close(); } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Copy data from a given input stream, into the specified destination file.
     *
     * @param inStream the streaming source of data
     * @param destFile the destination to write the data into.
     * @throws IOException if any I/O error occurs
     */
    public static void copyInputStreamToFile(InputStream inStream, File destFile) throws IOException {
        if (inStream == null) {
            throw new NullPointerException("inStream is null.");
        }
        if (destFile == null) {
            throw new NullPointerException("destFile is null.");
        }
        // A missing destination is fine; FileOutputStream creates it. Only an existing directory
        // is rejected.
        if (destFile.isDirectory()) {
            throw new IllegalArgumentException("destFile is a directory.");
        }
        FileOutputStream destStream = null;
        try {
            destStream = new FileOutputStream(destFile);
            // The caller owns inStream; it is left open here.
            StreamUtils.copy(inStream, destStream);
        } finally {
            if (destStream != null) {
                try { destStream.close(); } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Read the given file into a big string.
     *
     * @param file the file to read
     * @return the entire contents of the file as a big string
     * @exception IOException if there is a problem doing I/O
     */
    public static String readFileToString(File file) throws IOException {
        // A null encoding makes readFile use the default charset.
        return readFile(file, null);
    }

    /**
     * Read the given file into a string, decoding it according to the given
     * encoding (a charset name, a Charset, a CharsetDecoder, or null for the default).
     */
    private static String readFile(File file, Object encoding) throws IOException {
        FileInputStream fin = null;
        String result;
        try {
            fin = new FileInputStream(file);
            // Dispatch is on the runtime type; an unrecognised encoding object falls back to the
            // default, the same as null.
            if (encoding == null) {
                result = StreamUtils.readString(fin);
            } else if (encoding instanceof String) {
                result = StreamUtils.readString(fin, (String) encoding);
            } else if (encoding instanceof Charset) {
                result = StreamUtils.readString(fin, (Charset) encoding);
            } else if (encoding instanceof CharsetDecoder) {
                result = StreamUtils.readString(fin, (CharsetDecoder) encoding);
            } else {
                result = StreamUtils.readString(fin);
            }
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (IOException ignore) { }
            }
        }
        return result;
    }


}
