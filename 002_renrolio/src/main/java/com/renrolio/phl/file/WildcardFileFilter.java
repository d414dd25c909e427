/*
 * Matches file names, not paths, against a pattern with one wildcard: a pattern that starts and
 * ends with a star matches names containing the text between the stars, one star splits the
 * pattern into a required start and end, and no star means an exact name.
 */
package com.renrolio.phl.file;

import java.io.File;
import java.io.FileFilter;

public class WildcardFileFilter implements FileFilter {

	private String pattern;
	private String prefix= null;
	private String suffix= null;
	private String infix= null;

	public WildcardFileFilter(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("null not allowed.");
		}
		this.pattern= pattern;
		if (pattern.endsWith("*") && pattern.startsWith("*")) {
			if (pattern.length() == 1) {
				infix= "";
			}
			else {
				infix= pattern.substring(1, pattern.length()-1);
			}
		}
		else {
			// Only the first star splits the pattern; any later star stays a literal character in
			// the suffix.
			int pos= pattern.indexOf("*");
			if (pos >= 0) {
				prefix= pattern.substring(0, pos);
				suffix= pattern.substring(pos+1, pattern.length());
			}
		}
	} // Ctor

	public boolean accept(File file) {
		String fileName= file.getName();
		if (pattern.equals("*")) {
			return true;
		}
		else if (infix != null) {
			return (fileName.indexOf(infix) >= 0);
		}
		else if (prefix != null && suffix != null) {
			// The length check stops prefix and suffix from sharing characters: for "ab*ba", the
			// name "aba" starts with "ab" and ends with "ba" but has 3 characters, fewer than 4,
			// so it is rejected.
			if (fileName.length() >= prefix.length() + suffix.length()
					&& fileName.startsWith(prefix) && fileName.endsWith(suffix)) {
				return true;
			}
			return false;
		}
		else {
			return fileName.equals(pattern);
		}
	}
}
