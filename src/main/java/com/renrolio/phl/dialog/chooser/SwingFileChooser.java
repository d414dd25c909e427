/*
 * Wraps a Swing JFileChooser that is limited to directories, with a side panel that lists the
 * files in the folder being browsed. showDialog records whether the user approved, and
 * getSelectedDirectory returns null until a show ends in approval. The accessory panel listens to
 * the chooser's property changes. It refills its list whenever the current directory changes or a
 * directory is selected, so the user sees which files a folder holds before choosing it.
 */
package com.renrolio.phl.dialog.chooser;

import com.renrolio.phl.dialog.filechooser.FileSelector;
import com.renrolio.phl.file.DirectoryResolver;
import com.renrolio.phl.text.LocalizedMessages;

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
 * File chooser function for non-OSX systems.
 *
 */
public class SwingFileChooser implements FileSelector {
  private static final LocalizedMessages messages = new LocalizedMessages(FileSelector.class);
  private static final String titleText = messages.getMessage("Title.Window");
  private static final String previewLabelText = messages.getMessage("Label.Preview");
  private static File lastDirectory = null;

  private final JFileChooser chooser = new JFileChooser();

  /**
   * Only showDialog sets this; it is false before any show and after a cancel.
   */
  private boolean approved = false;
  private boolean saveMode = false;

  private CombinedFileFilter filter = null;

  public SwingFileChooser() {
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    AccessoryPanel accessoryPanel = new AccessoryPanel();
    chooser.setAccessory(accessoryPanel);
    chooser.addPropertyChangeListener(accessoryPanel);
    setTitle(titleText);
  }

  public void showDialog(Component parentFrame) {
    // Reset before showing, so a cancelled show never leaves an earlier approval in place.
    approved = false;

    // show the open or save dialog
    int retValue = saveMode ? chooser.showSaveDialog(parentFrame) : chooser.showOpenDialog(parentFrame);

    // make sure they did not cancel the dialog
    approved = (retValue == JFileChooser.APPROVE_OPTION);
  }

  public File getSelectedDirectory() {
    if (chooser == null || !approved) {
      return null;
    }

    File selectedItem = chooser.getSelectedFile();
    if (selectedItem == null) {
      return null;
    }

    // A directory named "." stands for the folder that holds it, so that parent is returned. A
    // plain file also maps to its parent folder, and a path that is neither a file nor a
    // directory, such as one deleted meanwhile, gives null.
    if (selectedItem.isDirectory()) {
      if (".".equals(selectedItem.getName())) {
        return selectedItem.getParentFile();
      }
      return selectedItem;
    } else {
      if (selectedItem.isFile()) {
        return selectedItem.getParentFile();
      }
    }

    return null;
  }

  public void setCurrentDirectory(File directory) {
    try {
      // Any exception from resolving or applying the directory is only printed, and the finally
      // block refreshes the chooser's UI in both cases.
      chooser.setCurrentDirectory(DirectoryResolver.findExistingDirectory(directory));
    }
    catch (Exception e) {
      System.out.println("Unable to set directory '" + directory + "': " + e);
    } finally {
      chooser.updateUI();
    }
  }

  public void setTitle(String title) {
    chooser.setDialogTitle(title);
  }

  public void setSaveMode(boolean saveMode) {
    this.saveMode = saveMode;
    // showDialog also reads saveMode to choose between showSaveDialog and showOpenDialog.
    chooser.setDialogType(this.saveMode ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
  }

  private abstract class CombinedFileFilter extends FileFilter implements java.io.FileFilter {

  }

  /**
   * A read-only preview: the list is disabled, so it only shows the names of the plain files in
   * the folder being browsed.
   */
  private class AccessoryPanel extends JPanel implements PropertyChangeListener {
    private final JScrollPane scrollPane = new JScrollPane();
    private final JList fileList = new JList();
    private final DefaultListModel listModel = new DefaultListModel();

    public AccessoryPanel() {
      setLayout(new BorderLayout());

      setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

      fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      fileList.setEnabled(false);
      fileList.setModel(listModel);
      // The prototype value fixes the cell size without measuring each entry, so the list's width
      // follows the length of this name.
      fileList.setPrototypeCellValue(new File("MabcdefghijklmnopqrstuvwxyzO.jpeg"));
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setViewportView(fileList);
      scrollPane.setBorder(BorderFactory.createEtchedBorder());

      JLabel previewLabel = new JLabel(previewLabelText);
      previewLabel.setFont(previewLabel.getFont().deriveFont(Font.PLAIN));

      add(previewLabel, BorderLayout.NORTH);
      add(scrollPane, BorderLayout.CENTER);

    }

    public void propertyChange(PropertyChangeEvent evt) {
      String propertyName = evt.getPropertyName();
      Object object = evt.getNewValue();

      // Only File values are handled. Selecting a plain file leaves the list as it was, while a
      // change of directory always refills it.
      if (object != null && object instanceof File) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName)) {
          File file = (File)object;
          if (file.isDirectory()) {
            populateList(file);
          }
        }
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyName)) {
          populateList((File)object);
        }
      }
      // Runs after every property event, whatever its kind, and puts the list back into the scroll
      // pane.
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setViewportView(fileList);
    }

    private void populateList(File directory) {
      // The list is cleared before listing, so a folder that cannot be read shows an empty list.
      listModel.clear();

      // listFiles returns null when the path is not a readable directory, which the check below
      // handles.
      File[] files = (filter == null) ? directory.listFiles() : directory.listFiles(filter);

      if (files == null) {
        return;
      }

      for (int i = 0; i < files.length; i++) {
        // Subfolders are skipped, because the chooser itself already shows them.
        if (!files[i].isDirectory()) {
          listModel.addElement(files[i].getName());
        }
      }
    }
  }
}
