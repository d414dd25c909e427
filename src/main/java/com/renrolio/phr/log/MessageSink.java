/*
 * Receives text messages at three severities: info, warning and error.
 */
package com.renrolio.phr.log;

public interface MessageSink {

	public void writeInfo(String msg);

	public void writeWarning(String msg);

	public void writeError(String msg);

}
