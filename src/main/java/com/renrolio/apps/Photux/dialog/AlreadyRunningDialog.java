/*
 * Shows a modal information box with localized title and text as soon as it is constructed,
 * returning only after the user closes it.
 */
package com.renrolio.apps.Photux.dialog;

import javax.swing.JOptionPane;

public class AlreadyRunningDialog {

	private static final Messages messages = new Messages();

	private static final String title = messages.getString("AlreadyRunning.title");
	private static final String message = messages.getString("AlreadyRunning.info");

	public AlreadyRunningDialog() {
		JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

}
