/*
 * Shows a localized error box with the exception's localized message filled in; a null exception
 * fills in an empty string.
 */
package com.renrolio.apps.Photux.dialog;

import javax.swing.JOptionPane;

public class OnlineErrorDialog {

	private static final Messages messages = new Messages();

	private static final String title = messages.getString("OnlineError.title");

	public OnlineErrorDialog(Exception e) {
		JOptionPane.showMessageDialog(null, messages.getFormatted("OnlineError.info", (e == null ? "" : e.getLocalizedMessage())), title, JOptionPane.ERROR_MESSAGE);
	}

}
