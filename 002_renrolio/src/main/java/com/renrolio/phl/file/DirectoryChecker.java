package com.renrolio.phl.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Prüft Verzeichnisse auf bestimmte Eigenschaften. 
 */
public class DirectoryChecker {
	
	/**
	 * Überprüft, ob in das angegebene Verzeichnis geschrieben werden kann.
	 */
	public static boolean canWriteTo(File dir) throws IOException {
		
		if (! dir.isDirectory()) {
			throw new IOException("No directory '"+dir+"'.");
		}
		
		// Any existing file of this name in dir is deleted by the finally block.
		File dummyFile= new File(dir, "canwrite.dat");
		
		try {
			if (! dir.canWrite()) {
				return false;
			}
			// The return value is ignored. The check below accepts an existing file as well as a
			// newly created one.
			dummyFile.createNewFile();
			dummyFile.deleteOnExit(); // für den Fall, dass die Datei nicht ordnungsgemäß gelöscht werden kann (zusätzliche Sicherheit)
			if (! dummyFile.exists() || ! dummyFile.canWrite()) {
				return false;				
			}
			return true;
		}
		catch (IOException e) {
			throw new IOException("Unable to write into '"+dir+"': "+e);
		}
		catch (SecurityException e) {
			throw new IOException("Not allowed to write into '"+dir+"': "+e);			
		}
		finally {
			dummyFile.delete();
		}

	} // canWriteTo
	
	/**
	 * Überprüft, ob für die angegebe Grösse Speicherblöcke allokiert werden können. 
	 */
	public static boolean canPreallocate(File dir, int sizeKb) throws IOException {
		
		if (! dir.isDirectory()) {
			throw new IOException("No directory '"+dir+"'.");
		}

		// A long product, so sizes of two gigabytes and more fit. A size of 0 makes seek(-1) fail
		// with an IOException.
		long size= sizeKb*1024L;		
		
		File emptyFile= new File(dir, "emptyfile.dat");
		
		RandomAccessFile raf= null;
		try {	
			raf= new RandomAccessFile(emptyFile, "rw");
			// Writing one byte at size-1 extends the file to exactly size bytes. For example,
			// sizeKb 4 gives a length of 4096.
			raf.seek(size-1);
		    raf.write(0);
		    // The file is closed before its length is read, and nulled so the finally block does
		    // not close it twice.
		    raf.close(); raf= null;
			
			return (emptyFile.length() == size);
		}
		catch (IOException e) {
			throw new IOException("Unable to write to '"+emptyFile+"': "+e);			
		}
		catch (SecurityException e) {
			throw new IOException("Not allowed to write to '"+emptyFile+"': "+e);			
		}
		finally {
			if (raf != null) {
				try { raf.close(); }
				catch (IOException ex) { ex.printStackTrace(); }
			}			
			emptyFile.delete();
		}
	}

}
