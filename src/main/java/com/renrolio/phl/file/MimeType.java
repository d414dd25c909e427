package com.renrolio.phl.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

/**
 * <p>This class finds a MIME-type based on the file name (that is,
 * its extension, for example ".txt").  It uses a table of MIME-types that is
 * loaded from a properties resource next to this class.</p>
 *
 */
public class MimeType {

	/** Table containing MIME type for file extension. */
	private static Hashtable mimeTypes= new Hashtable();

	private Hashtable localTypes= new Hashtable();

	private String mimeType= null;
	private static boolean loaded= false;

	/**
	 * Loads the MIME types from the resource &lt;class name&gt;.properties. Each line holds an
	 * extension and a MIME type separated by a blank; lines starting with '/' or '#' are skipped.
	 */
	private void loadMimeTypes() {
		// The table is shared by all instances, so the class is the lock: a second instance waits
		// here until the first has filled the table.
		synchronized (MimeType.class) {
		if (loaded) {
			return;
		}

		// Set before reading, so a missing or unreadable resource is not retried by later
		// instances.
		loaded= true;

		InputStream inStream= null;

		URL url= null;
		try {
			String fullClassName= getClass().getName();
			String className= fullClassName;
			int point= fullClassName.lastIndexOf(".");
			if (point >= 0) {
				className= fullClassName.substring(point + 1);
			}
			// The simple class name of the runtime class is resolved next to MimeType. For
			// example, "MimeType" loads "MimeType.properties".
			url= MimeType.class.getResource(className + ".properties");

			if (url == null) {
			    System.err.println("FATAL Mime.ensureMimes: unable to load resource '" + className + ".properties' for class " + fullClassName);
				return;
			}
			inStream= url.openStream();
			BufferedReader reader= new BufferedReader(new InputStreamReader(inStream));

			String line;
			while ((line= reader.readLine()) != null) {
				line= line.trim();
				// The line is split at its last blank, so the value is the final token. This check
				// also skips empty lines before charAt(0) is reached.
				int index= line.lastIndexOf(' ');
				if (index < 0) {
					continue;
				}
				// Kommentarzeilen überspringen
				if (line.charAt(0) == '/' || line.charAt(0) == ' ' || line.charAt(0)== '#') {
					continue;
				}
				String key = line.substring(0, index);
				String value = line.substring(index + 1);
				// Lookups use the lowercased extension without its dot, so keys must be written
				// that way, e.g. "txt".
				mimeTypes.put(key.trim(), value.trim());
			}
		}
		catch (IOException ex) {
			System.err.println("FATAL Mime.ensureMimes: unable to load resource " + url);
		}
		finally {
			if (inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException ex) {
					// ignoriere
				}
			}
		}
		}
	}

	public MimeType(File file) {

		loadMimeTypes();

		String extension= FileTools.getFileEnding(file);
		if (extension == null) {
			return;
		}

		extension= extension.toLowerCase();

		// Local mappings take precedence over the loaded table.
		if (this.localTypes.size() > 0) {
			this.mimeType= (String) this.localTypes.get(extension);
		}

		if (this.mimeType == null) {
			this.mimeType= (String) mimeTypes.get(extension);
		}
	}

	/**
	 * Returns null when the file has no extension or the extension is not in the table.
	 */
	public String getMimeType() {
		return this.mimeType;
	}

	public String toString() {
		return this.mimeType;
	}

}
