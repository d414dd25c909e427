/*
 * Warns that the running Java version is too old by filling the localized text with the actual
 * version first and the minimum version second.
 */
package com.renrolio.apps.Photux.dialog;

import javax.swing.JOptionPane;

public class JavaTooOldDialog {

	private static final Messages messages = new Messages();

	private static final String title = messages.getString("JavaTooOld.title");

	public JavaTooOldDialog(String actualVersion, String minVersion) {
		String text = messages.getFormattedPair("JavaTooOld.info", actualVersion, minVersion);
		JOptionPane.showMessageDialog(null, text, title, JOptionPane.WARNING_MESSAGE);
	}

}
