/*
 * Implements FileSelector with a JFileChooser limited to directories, plus a side panel that lists
 * the plain files in the folder being browsed. The constructor registers the preview panel both as
 * the chooser's accessory and as its property listener, so each change of folder or selection
 * refills the list. showDialog records whether the user approved, and getSelectedDirectory returns
 * a folder only after an approved show. setSaveMode switches the same chooser between its save and
 * open variants.
 */
package com.renrolio.phl.dialog.filechooser;

import com.renrolio.phl.messages.ResourceMessages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

/**
 * A simple directory selector useable in multiple platforms. The dialog
 * title is set from the message bundle and a preview of the files
 * in the directory is also provided.
 */
public class SwingFileDialog implements FileSelector {
    private static final ResourceMessages messages = new ResourceMessages(FileSelector.class);
    
    private static final String title = messages.getString("Title.Window");
    private static final String previewLabel = messages.getString("Label.Preview");
    
    private static File lastDirectory = null;
    
    private final JFileChooser chooser;
    private boolean approved = false;
    private boolean saveMode = false;
    private FileListFilter filter = null;
    
    /**
     * Creates the file dialog instance.
     */
    public SwingFileDialog(){
        chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        FilePreviewPanel preview = new FilePreviewPanel(this);
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(preview);

        setTitle(title);
    }
    
    /** {@inheritDoc} */
    public void showDialog(Component parent){
        // approved becomes true only for APPROVE_OPTION. Cancelling or closing the dialog leaves
        // it false, which makes getSelectedDirectory return null.
        approved=false;
        int result = saveMode ? chooser.showSaveDialog(parent): chooser.showOpenDialog(parent);
        approved = result == JFileChooser.APPROVE_OPTION;
    }
    
    /** {@inheritDoc} */
    public File getSelectedDirectory(){
        if(chooser==null||approved==false) return null;
        
        File file = chooser.getSelectedFile();
        
        if(file==null)
            return null;
        
        if(file.isDirectory()) {
            // A selection ending in a "." entry, such as /home/x/., names the folder that contains
            // it, so its parent /home/x is returned.
            if(".".equals(file.getName())) {
                return file.getParentFile();
            }
            return file;
        }
        
        // A plain file yields its containing folder. A path that is neither a file nor a
        // directory, such as one that does not exist, gives null.
        if(file.isFile()) {
            return file.getParentFile();            
        }
        
        return null;
    }
    
    /** {@inheritDoc} */
    public void setCurrentDirectory(File directory){
        // A file argument is replaced by its parent, because the chooser only selects directories.
        // For example, /a/b.txt becomes /a for both the selection and the folder shown.
        File target = directory.isFile()? directory.getParentFile() : directory;
        chooser.setSelectedFile( target );
        chooser.setCurrentDirectory( target );
        chooser.updateUI();
    }
    
    /**
     * Sets the dialog title.
     * @param title the title text
     */
    public void setTitle(String title){
        chooser.setDialogTitle(title);
    }
    
    /** {@inheritDoc} */
    public void setSaveMode(boolean mode){
        this.saveMode=mode;
        chooser.setDialogType(mode?JFileChooser.SAVE_DIALOG:JFileChooser.OPEN_DIALOG);
    }
    
    /**
     * Extends both the Swing and the java.io filter types, so that one instance can be handed to
     * File.listFiles in loadFiles.
     */
    private abstract class FileListFilter extends FileFilter implements java.io.FileFilter {
    }
    
    private static class FilePreviewPanel extends JPanel implements PropertyChangeListener {
        private final JScrollPane scrollPane;
        private final JList fileList;
        private final DefaultListModel model;
        private final SwingFileDialog dialog;
        
        public FilePreviewPanel (SwingFileDialog dialog) {
            super();
            this.dialog=dialog;
            scrollPane = new JScrollPane();
            fileList = new JList();
            model = new DefaultListModel();
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Disabling the list keeps its entries visible but not selectable.
            fileList.setEnabled(false);
            fileList.setModel(model);
            // With a prototype value, JList sizes every cell like this long sample instead of
            // measuring each entry, which keeps the panel's width fixed.
            fileList.setPrototypeCellValue(new File("MabcdefghijklmnopqrstuvwxyzO.jpeg"));
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setViewportView(fileList);
            scrollPane.setBorder(BorderFactory.createEtchedBorder());
            
            JLabel preview = new JLabel(previewLabel);
            preview.setFont(preview.getFont().deriveFont(Font.PLAIN));
            add (preview, BorderLayout.NORTH);
            add(scrollPane, BorderLayout.CENTER);
        }
        
        /**
         * Only events whose new value is a File are handled. A newly selected directory, or any
         * change of the browsed directory, reloads the list, while selecting a regular file leaves
         * the list unchanged.
         */
        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            Object object=null;
            if ( (object=e.getNewValue()) != null && object instanceof File) {
                if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName) && ( (File)object).isDirectory()) {
                    loadFiles( (File)object);
                }
                if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyName)) {
                    loadFiles( (File) object);
                }
            }
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setViewportView(fileList);
        }
        
        /**
         * Clears the list, then adds the names of the non-directory entries. listFiles returns
         * null for a path that cannot be listed, which leaves the list empty.
         */
        private void loadFiles(File file) {
            model.clear();
            
            File[] files = (dialog.filter==null) ? file.listFiles() : file.listFiles(dialog.filter);
            
            if (files == null) return;
            
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    model.addElement(files[i].getName());
                }
            }
        }
    }
}
