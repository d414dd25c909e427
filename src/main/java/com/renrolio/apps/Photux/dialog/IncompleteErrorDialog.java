/*
 * Shows a localized warning box on construction and blocks until the user dismisses it; the body
 * text is looked up on each construction.
 */
package com.renrolio.apps.Photux.dialog;

import javax.swing.JOptionPane;

public class IncompleteErrorDialog {

	private static final Messages messages = new Messages();

	private static final String title = messages.getString("IncompleteError.title");

	public IncompleteErrorDialog() {
		JOptionPane.showMessageDialog(null, messages.getString("IncompleteError.info"), title, JOptionPane.WARNING_MESSAGE);
	}

}
