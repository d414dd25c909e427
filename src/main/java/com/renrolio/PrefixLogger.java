/*
 * Writes log messages to the console: info only when verbose, warnings always to standard output,
 * errors to standard error, each preceded by the prefix and a space when a prefix is set.
 */
package com.renrolio;

import com.renrolio.phr.log.MessageSink;

public class PrefixLogger implements MessageSink {
	private String prefix = null;
	private boolean verbose = false;
	
	public PrefixLogger(boolean verbose) {
	    this.verbose = verbose;
	}
	
	public void writeInfo(String msg) {
		if(verbose) {
		    System.out.println(prefix == null ? msg : prefix + " " + msg);
		}
	}
	public void writeWarning(String msg) {
	    System.out.println(prefix == null ? msg : prefix + " " + msg);	
	}
	public void writeError(String msg) {
			System.err.println(prefix == null ? msg : prefix + " " + msg);	
	}
}
