/*
 * Reports a failure to create the work directory in a modal error box, filling the localized
 * text's workdir and error parameters from the given directory and exception.
 */
package com.renrolio.apps.Photux.dialog;

import java.io.File;

import javax.swing.JOptionPane;

public class CreateWorkspaceErrorDialog {

	private static final Messages messages = new Messages();

	private static final String title = messages.getString("CreateWorkspaceError.title");

	public CreateWorkspaceErrorDialog(File workdir, Exception error) {
		String text = "";
		if(error != null) {
			text = error.getLocalizedMessage();
			// An empty localized message falls back to getMessage, and a null error leaves the
			// error text empty.
			if(text == null || "".equals(text)) {
				text = error.getMessage();
			}
		}
		text = messages.builder("CreateWorkspaceError.info")
			.withParam("workdir", workdir)
			.withParam("error", text)
			.toString();
		JOptionPane.showMessageDialog(null, text, title, JOptionPane.ERROR_MESSAGE);
	}

}
