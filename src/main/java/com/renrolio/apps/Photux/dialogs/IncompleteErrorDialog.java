/*
 * Shows a blocking warning with the localized incomplete-error title and text as soon as it is
 * constructed.
 */
package com.renrolio.apps.Photux.dialogs;

import javax.swing.JOptionPane;

public class IncompleteErrorDialog {

    private static final Messages messages = new Messages();

    private static final String title = messages.getMessage("IncompleteError.title");

    public IncompleteErrorDialog() {
        JOptionPane.showMessageDialog(null, messages.getMessage("IncompleteError.info"), title,
                JOptionPane.WARNING_MESSAGE);
    }
}
