/*
 * Shows a blocking information dialog with no owner window as soon as it is constructed; its title
 * and text are looked up once when the class loads.
 */
package com.renrolio.apps.Photux.dialogs;

import javax.swing.JOptionPane;

public class AlreadyRunningDialog {

    private static final Messages messages = new Messages();
    
    private static final String title = messages.getMessage("AlreadyRunning.title");
    
    private static final String info = messages.getMessage("AlreadyRunning.info");

    public AlreadyRunningDialog() {      
        JOptionPane.showMessageDialog(null,
                info,
                title,
                JOptionPane.INFORMATION_MESSAGE);
    }
}
