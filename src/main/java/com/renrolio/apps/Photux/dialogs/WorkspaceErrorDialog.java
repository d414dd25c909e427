/*
 * Shows an error dialog naming the workspace directory and the failure text. That text comes from
 * the exception's localized message or, when that is null or empty, its plain message; a null
 * exception gives empty text.
 */
package com.renrolio.apps.Photux.dialogs;

import java.io.File;

import javax.swing.JOptionPane;

public class WorkspaceErrorDialog {
    
    private static final Messages messages = new Messages();
    
    private static final String title = messages.getMessage("CreateWorkspaceError.title");
    
    public WorkspaceErrorDialog(final File workspaceDir,
            final Exception e) {
        
        String message = "";
        
        if(e != null) {
            message = e.getLocalizedMessage();
            if(message == null || "".equals(message)) {
                message = e.getMessage();
            }
        }
        // Prefixing "" turns the built message into a String.
        JOptionPane.showMessageDialog(null,
                ""
                  + messages.createMessage("CreateWorkspaceError.info")
                      .withArg("workdir", workspaceDir)
                      .withArg("error", message),
                title,         
                JOptionPane.ERROR_MESSAGE);
    }
}
