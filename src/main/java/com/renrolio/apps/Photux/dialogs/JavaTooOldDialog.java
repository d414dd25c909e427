/*
 * Shows a blocking warning that the running Java is too old, passing the current and then the
 * required version into the localized message.
 */
package com.renrolio.apps.Photux.dialogs;

import javax.swing.JOptionPane;

public class JavaTooOldDialog {

    private static final Messages messages = new Messages();

    private static final String title = messages.getMessage("JavaTooOld.title");
    
    public JavaTooOldDialog(final String currentVersion, final String requiredVersion) {
        JOptionPane.showMessageDialog(null,
                messages.getMessage("JavaTooOld.info",
                        currentVersion, requiredVersion), title,
                JOptionPane.WARNING_MESSAGE);
    }
}
