/*
 * Accepts files whose names match a pattern with at most one useful star, ignoring case. The
 * constructor sorts the pattern into one of four kinds: a lone star, a star at both ends
 * (contains), a single star (prefix and suffix), or none (exact name). accept then tests only that
 * kind.
 */
package com.renrolio.phl.file;

import java.io.File;
import java.io.FileFilter;

public class WildcardFileFilter implements FileFilter {

    private String prefix = null;
    private String suffix = null;
    private String contains = null;
    private String pattern;

    public WildcardFileFilter(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("null not allowed.");
        }

        this.pattern = pattern.toLowerCase();

        // For "*" or "**", contains becomes "", which every name contains.
        if (this.pattern.endsWith("*") && this.pattern.startsWith("*")) {
            if (this.pattern.length() == 1) {
                this.contains = "";
            } else {
                this.contains = this.pattern.substring(1, this.pattern.length() - 1);
            }
        } else {
            // Only the first star splits the pattern: "ab*ba" gives prefix "ab" and suffix "ba".
            int pos = this.pattern.indexOf("*");
            if (pos >= 0) {
                this.prefix = this.pattern.substring(0, pos);
                this.suffix = this.pattern.substring(pos + 1, this.pattern.length());
            }
        }
    }

    /**
     * @return true if the file object matches the given pattern, false if not.
     */
    public boolean accept(File object) {
        String file = object.getName().toLowerCase();

        if (this.pattern.equals("*")) {
            return true;
        }

        if (this.contains != null) {
            return file.indexOf(this.contains) >= 0;
        }

        // With no star, both stay null and the name must equal the pattern exactly.
        if (this.prefix != null && this.suffix != null) {
            // The length check stops prefix and suffix from overlapping. "aba" starts with "ab"
            // and ends with "ba", but 3 < 4, so it is rejected.
            if (file.length() >= this.prefix.length() + this.suffix.length()
                    && file.startsWith(this.prefix) && file.endsWith(this.suffix)) {
                return true;
            }
        } else if (file.equals(this.pattern)) {
            return true;
        }

        return false;
    }

}
