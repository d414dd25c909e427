package com.renrolio.phl.dialog.filechooser;

import com.renrolio.phl.support.OperatingSystem;

import java.awt.Component;
import java.io.File;

/**
 * Uses native AWT file dialog on mac as it supports directory selection.
 * Uses swing file dialog on other platforms.
 */
public class PlatformFileDialog implements FileSelector {
    
    /**
     * When set, each new instance starts in this directory; otherwise the delegate's default
     * applies.
     */
    private static File defaultDirectory=null;    
    private final FileSelector delegate;
    
    /**
     * Creates the file dialog instance.
     */
    public PlatformFileDialog(){
        // Mac gets the native AWT dialog, which picks folders; other platforms get the Swing
        // chooser.
        if (OperatingSystem.isMac()) {
            delegate = new AwtFileDialog();
        } else {
            delegate = new SwingFileDialog();
        }
        // The delegate is assigned above, so this call reaches it.
        if (defaultDirectory!=null) {
            setCurrentDirectory(defaultDirectory);
        }
    }

    /** {@inheritDoc} */
    public void showDialog(Component owner){
        delegate.showDialog(owner);
    }
    
    /** {@inheritDoc} */
    public File getSelectedDirectory(){
        return delegate.getSelectedDirectory();
    }
    
    /** {@inheritDoc} */
    public void setCurrentDirectory(File directory){
        delegate.setCurrentDirectory(directory);
    }
    
    /** {@inheritDoc} */
    public void setSaveMode(boolean mode){
        delegate.setSaveMode(mode);
    }
    
}
