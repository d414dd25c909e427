package com.renrolio.phl.file;

import com.renrolio.phl.io.StreamUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Static file helpers. Every stream opened here is closed in a finally block, and exceptions from
 * close are dropped.
 */
public class FileTools {
	
	private static final String lineSeparator = System.getProperty("line.separator");

	
	/**
	 * Gibt von einem Dateiname oder Dateipfad die Dateiendung  zurück. Falls die Dateiendung nicht
	 * bekannt ist, wird null zurückgegeben.
	 */
	public static String getFileEnding(String filePath) {
		if (filePath== null) {
			throw new NullPointerException("Error FileTools.getFileEnding: filePath is null.");
		}
		// Uses the last dot in the whole string, so "a.tar.gz" gives "gz" and a trailing dot gives
		// an empty string rather than null.
		int index= filePath.lastIndexOf('.');
		// A dot in a folder name is no file ending.
		if (index < 0 || index < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf(File.separatorChar))) return null;
		return filePath.substring(index+1, filePath.length());
	} // getFileEnding

	/**
	 * Gibt von einem File-Objekt die Dateiendung  zurück. Falls die Dateiendung nicht
	 * bekannt ist, wird null zurückgegeben.
	 */
	public static String getFileEnding(File file) {
		// A null file throws a NullPointerException here, from toString, not from the path check.
		return getFileEnding(file.toString());
	}
	
	/**
	 * Speichert einen String in eine Datei auf der Festplatte. Sollte die angegebene Datei 
	 * bereits existieren, wird sie überschrieben
	 * @param file File-Objekt auf die Datei
	 * @param fileContent Inhalt der Datei
	 * @throws IOException – if the named file exists but is a directory rather than a regular file, does not exist 
	 *                       but cannot be created, or cannot be opened for any other reason
	 */
	public static void writeStringToFile(File file, String fileContent) throws IOException {
		FileWriter fileWriter = null;
		try {
			// Opening the writer truncates an existing file before anything is written. FileWriter
			// uses the platform default charset.
			fileWriter = new FileWriter(file);
			fileWriter.write(fileContent);
			// Closing flushes the text, so a failure there, such as a full disc, reaches the caller.
			fileWriter.close();
		}
		finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				}
				catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Kopiert von der source-Datei in die dest-Datei.
	 */
	public static void copy(File sourceFile, File destFile) throws IOException {
		if (sourceFile == null) {
			throw new NullPointerException("ERROR FileTools.copy: sourceFile is null.");
		}
		if (destFile == null) {
			throw new NullPointerException("ERROR FileTools.copy: destFile is null.");
		}
		if (sourceFile.isDirectory()) {
			throw new IllegalArgumentException("ERROR FileTools.copy: sourceFile is a directory.");
		}
		if (destFile.isDirectory()) {
			throw new IllegalArgumentException("ERROR FileTools.copy: destFile is a directory.");
		}
		// Opening the output stream would truncate the source itself, so copying a file onto its
		// own canonical path does nothing.
		if (sourceFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
			return;
		}
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try {
    		// The source is opened first, so a missing source fails before the destination is
    		// created or truncated.
    		inStream= new FileInputStream(sourceFile);
    		outStream= new FileOutputStream(destFile);
    		StreamUtils.copy(inStream, outStream);
		}
		finally {
			if (inStream != null) {
				try { inStream.close(); }
				catch (IOException ex) {}
			}
			if (outStream != null) {
				try { outStream.close(); }
				catch (IOException ex) {}
			}			
		}
	}
	
	/**
	 * Kopiert vom InputStream in die dest-Datei.
	 */
	public static void copy(InputStream inStream, File destFile) throws IOException {
		if (inStream == null) {
			throw new NullPointerException("ERROR FileTools.copy: inStream is null.");
		}
		if (destFile == null) {
			throw new NullPointerException("ERROR FileTools.copy: destFile is null.");
		}
		if (destFile.isDirectory()) {
			throw new IllegalArgumentException("ERROR FileTools.copy: destFile is a directory.");
		}
		FileOutputStream outStream = null;
		try {
    		// Only the output stream is closed here. The caller opened inStream and must close it.
    		outStream= new FileOutputStream(destFile);
    		StreamUtils.copy(inStream, outStream);
		}
		finally {
			if (outStream != null) {
				try { outStream.close(); }
				catch (IOException ex) {}
			}			
		}
	}

	
	/**
	 * Liest eine Text-Datei von der Festplatte und gibt ihren Inhalt als String zurück.
	 */
	public static String readFileToString(File file) throws IOException {
		// Passing null selects the StreamUtils overload that takes no charset.
		return readFile(file, null);
	}
	
	/**
	 * @param charsetDecoderOrCharset Beschreibt die Zeichencodierung, mit der die Datei gelesen wird.
	 *                        Akzeptierte Elemente sind String - für den Namen eines Encoders, Charset,
	 *                        CharsetDecoder oder null für den Standard-Encoder
	 */
	private static String readFile(File file, Object charsetDecoderOrCharset) throws IOException {
		
		FileInputStream fis = null;
		try {
		
    		fis = new FileInputStream(file);
    		
    		if (charsetDecoderOrCharset == null) {
    			 return StreamUtils.readString(fis);
    		}    		
    		else if (charsetDecoderOrCharset instanceof String) {
    			return StreamUtils.readString(fis, (String) charsetDecoderOrCharset);    			
    		}
    		else if (charsetDecoderOrCharset instanceof Charset) {
    			return StreamUtils.readString(fis, (Charset) charsetDecoderOrCharset);    			
    		}
    		else if (charsetDecoderOrCharset instanceof CharsetDecoder) {
    			return StreamUtils.readString(fis, (CharsetDecoder) charsetDecoderOrCharset);    			
    		}
    		else {
    			// Any other argument type falls back to the same call as null rather than failing.
    			return StreamUtils.readString(fis);    			
    		}
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException ex) {
					// ignoriere
				}
			}
		}
		
	}
	
}
