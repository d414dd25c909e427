package com.renrolio.phl.file;

import java.io.File;

/**
 * <p>Verkürzt einen möglicherweise langen Dateinamen, so wenig wie möglich.
 */
public class FileNameAbbreviator {
	
	private static final String lineSeparator = System.getProperty("line.separator");	
	
	/**
	 * Verkürzt den Dateinamen soweit, dass die angegebe Länge erreicht wird. Verwendet ansonsten
	 * Verzeichnisnamen soweit wie möglich.
	 */
	public static String abbreviate(File dirFile, int maxLength) {
		
		String name= dirFile.getName();
		File parent= dirFile.getParentFile();
		int length= name.length();
		// When the name alone is too long, the middle of the base name is cut and the extension
		// kept. With maxLength 20, "averyverylongfilename.txt" becomes "averyve...lename.txt",
		// which is 20 characters.
		if (length >= maxLength) {
			int pos= name.lastIndexOf('.');
			// This also covers names starting with a dot. maxLength must be at least 3.
			// A name part of at least two characters must fit beside the ending and the dots.
			if (pos <= 0 || length - pos + 4 > maxLength) {
				// Keine oder eine zu lange Datei-Endung
				int spare= maxLength - 3; // Länge für die Pfadpunkte
				return "..."+name.substring(length-spare);				
			}
			String ending= name.substring(pos+1, name.length());
			int spare= maxLength-(ending.length()+3); // Länge für die Pfadpunkte und des Suffix
			String shortName= name.substring(0,pos);
			String start= shortName.substring(0, spare/2);
			String end= shortName.substring(shortName.length()-start.length()+1);
			return start+"..."+end+"."+ending;			
		}
		
		if (parent == null) {
			return name;
		}
		
		// The budget is reduced by 3 for the "..." prefix and by one separator.
		maxLength= maxLength-3; // Platz für die Pfadpunkte
		
		int maxChars= maxLength-File.separator.length();
		String child= name;
		File parentFile= parent;
		boolean simpleMode= true; // Zunächst wird angenommen, dass nur der Dateiname selbst ohne ".." gelingt 
		while (true) {
			String parentName= parentFile.getName();
			File currentFile= new File(new File(parentName), child);
			String current= currentFile.toString();			
			if (current.length() < maxChars) {
				child= current;
				parentFile= parentFile.getParentFile();
				if (parentFile == null) {
					return child;
				}				
				continue;
			}
			// If the name alone already exceeds the budget, it is returned without any parent
			// directories.
			if (simpleMode && child.length() > maxChars) {
				return name;
			}
			// Gives "..." followed by the parent directories that fit and the name, e.g.
			// ".../dir/name".
			currentFile= new File(new File("..."), child);
			current= currentFile.toString();
			return current;
		}
		
	} // abbreviate

}
