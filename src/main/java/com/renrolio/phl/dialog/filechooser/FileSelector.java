package com.renrolio.phl.dialog.filechooser;

import java.awt.Component;
import java.io.File;

/**
 * Directory selector dialog.
 * @see com.renrolio.phl.dialog.filechooser.AwtFileDialog
 * @see com.renrolio.phl.dialog.filechooser.SwingFileDialog
 * @see com.renrolio.phl.dialog.filechooser.PlatformFileDialog
 */
public interface FileSelector {

    /**
     * Show the file selector.
     * @param parent the parent component of the file selector
     */
    public void showDialog(Component parent);
    
    /**
     * Get the selected directory.
     * @return the selected directory, or null if selection cancelled
     */
    public File getSelectedDirectory();
    
    /**
     * Set the current directory.
     * @param directory the directory to set
     */
    public void setCurrentDirectory(File directory);
    
    /**
     * Set the save mode.
     * @param mode the mode setting
     */
    public void setSaveMode(boolean mode);
}
