/*
 * Shows a blocking error dialog whose text inserts the failure's localized message into the
 * message template, using empty text when no exception is given.
 */
package com.renrolio.apps.Photux.dialogs;

import javax.swing.JOptionPane;

public class OnlineErrorDialog {
    
    private static final Messages messages = new Messages();
    
    private static final String title = messages.getMessage("OnlineError.title");
    
    public OnlineErrorDialog(final Exception e) {      
        JOptionPane.showMessageDialog(null,
                messages.getMessage("OnlineError.info", e == null ? "" : e.getLocalizedMessage()),
                title,
                JOptionPane.ERROR_MESSAGE);
    }
}
