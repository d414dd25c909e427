/*
 * Wraps the AWT FileDialog as a FileSelector for picking a folder. showDialog builds a new native
 * dialog from the stored title, mode, filter and start directory, and blocks until the user closes
 * it. getSelectedDirectory then reads the chosen name and folder from that same dialog instance,
 * so it returns null until showDialog has run once. setCurrentDirectory stores the start folder
 * and also pushes it into a dialog that already exists.
 */
package com.renrolio.phl.dialog.filechooser;

import com.renrolio.phl.messages.ResourceMessages;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.SwingUtilities;

/**
 * Uses native Mac file dialog as it supports directory selection.
 * @see com.renrolio.phl.dialog.filechooser.PlatformFileDialog
 */
public class AwtFileDialog implements FileSelector {
    private static final ResourceMessages messages = new ResourceMessages(FileSelector.class);
    
    private static final String defaultTitle = messages.getString("Title.Window");
    
    private static File lastDirectory = null;

    private FileDialog nativeDialog = null;
    private boolean saveMode = false;
    private String title = defaultTitle;
    private FilenameFilter filter = null;
    private File directory = new File(".");
    
    /** {@inheritDoc} */
    public void showDialog(Component parent){
        Frame frame = frameFor(parent);
        // The dialog of an earlier show is released before it is replaced.
        if(nativeDialog!=null) {
            nativeDialog.dispose();
        }
        nativeDialog = new FileDialog(frame, title);
        nativeDialog.setMode(saveMode?FileDialog.SAVE:FileDialog.LOAD);
        nativeDialog.setDirectory(directory.toString());
        if(filter!=null) {
            nativeDialog.setFilenameFilter(filter);
        }
        
        // The property is true only while show() runs, and show() returns only after the user
        // closes the modal FileDialog, so later FileDialogs go back to choosing files.
        System.setProperty("apple.awt.fileDialogForDirectories", "true");
        nativeDialog.show();
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
    }
    
    /** {@inheritDoc} */
    public File getSelectedDirectory(){
        if(nativeDialog==null)
            return null;
        
        String file = nativeDialog.getFile();
        if(file==null)
            return null;
        
        // names containing ".*.*" are not accepted
        if(file.indexOf(".*.*")!=-1){
            return null;
        }
        
        String directory = nativeDialog.getDirectory();
        if(directory==null)
            return null;
        
        // Example: directory "/a/" and file "b" give /a/b. If /a/b is a folder it is returned;
        // otherwise /a is returned if it is a folder; otherwise the result is null.
        File folder=new File(directory);
        File path = new File(folder, file);

        if(path.isDirectory()){
            return path;
        }
        
        if(folder.isDirectory()){
            return folder;
        }
        
        return null;
    }
    
    /** {@inheritDoc} */
    public void setCurrentDirectory(File directory){
        this.directory=directory;
        if (nativeDialog==null) return;
        nativeDialog.setDirectory(this.directory.toString());
    }
    
    /** {@inheritDoc} */
    public void setSaveMode(boolean mode){
    }
    
    
    private static Frame fallbackFrame = new Frame();
    
    /**
     * Returns the Frame that holds the component. It falls back to the shared frame when the
     * component is null, is not inside a window, or sits in a window that is not a Frame, such as
     * a JDialog.
     */
    private static Frame frameFor(Component component) {
        if (component == null) {
            return fallbackFrame;
        }
        
        Window window = SwingUtilities.windowForComponent(component);
        
        if (window == null) {
            return fallbackFrame;
        }
        
        if (window instanceof Frame) {
            return (Frame) window;
        }
        
        return fallbackFrame;
    }    
}
