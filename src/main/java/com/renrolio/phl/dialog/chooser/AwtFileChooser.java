/*
 * Shows a native AWT FileDialog and works out a directory from what the user picked. showDialog
 * builds a fresh dialog from the stored title, mode, start directory and filter.
 * getSelectedDirectory reads that dialog afterwards and returns null until a dialog exists.
 * setCurrentDirectory stores the start directory for the next show and also applies it to a dialog
 * that is already built.
 */
package com.renrolio.phl.dialog.chooser;

import com.renrolio.phl.dialog.filechooser.FileSelector;
import com.renrolio.phl.file.DirectoryResolver;
import com.renrolio.phl.text.LocalizedMessages;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.SwingUtilities;

/**
 * File chooser function for OSX systems.
 *
 */
public class AwtFileChooser implements FileSelector {
  private static final LocalizedMessages messages = new LocalizedMessages(FileSelector.class);
  private static final String titleText = messages.getMessage("Title.Window");
  private static File lastDirectory = null;

  private FileDialog dialog = null;
  private boolean saveMode = false;
  private String title = titleText;
  private FilenameFilter filter = null;
  /**
   * The start directory given to each new dialog; setCurrentDirectory replaces it with the
   * existing directory that DirectoryResolver finds.
   */
  private File directory = new File(".");
  /**
   * FileDialog needs a Frame owner, so this one frame, shared by every instance, is the fallback
   * owner.
   */
  private static Frame sharedFrame = new Frame();

  public void showDialog(Component owner) {
    Frame ownerFrame = getParentFrame(owner);
    // The dialog of an earlier show is released before it is replaced.
    if (dialog != null) {
      dialog.dispose();
    }
    // A new dialog on each show, so it picks up any title, mode, directory or filter set since the
    // last one.
    dialog = new FileDialog(ownerFrame, title);
    dialog.setMode(saveMode ? FileDialog.SAVE : FileDialog.LOAD);

    dialog.setDirectory(directory.toString());
    if (filter != null) {
      dialog.setFilenameFilter(filter);
    }

    // This macOS AWT property makes the native dialog pick folders; it is switched back after the
    // modal show returns, so other FileDialogs still pick files.
    System.setProperty("apple.awt.fileDialogForDirectories", "true");
    dialog.show();
    System.setProperty("apple.awt.fileDialogForDirectories", "false");
  }

  public File getSelectedDirectory() {
    if (dialog == null) {
      return null;
    }

    // FileDialog gives a null file name when the user cancels, which yields null here.
    String name = dialog.getFile();
    if (name == null) {
        return null;
    }

    if (name.indexOf(".*.*") != -1) {
      return null;
    }

    String path = dialog.getDirectory();
    if (path == null) {
      return null;
    }

    File parent = new File(path);
    File selection = new File(parent, name);

    // Example: directory "/a/" with name "b" gives "/a/b" if that is a folder; if "b" is a plain
    // file, the folder "/a" is returned instead.
    if (selection.isDirectory()) {
      return selection;
    } else {
      if (parent.isDirectory()) {
        return parent;
      }
    }

    return null;
  }

  public void setCurrentDirectory(File directory) {
    this.directory = DirectoryResolver.findExistingDirectory(directory);

    if (dialog == null) {
      return;
    }

    dialog.setDirectory(this.directory.toString());
  }

  public void setSaveMode(boolean saveMode) {
  }

  private static Frame getParentFrame(Component component) {
    if (component == null) {
      return sharedFrame;
    }

    // A window that is not a Frame, such as a dialog, cannot own the FileDialog and falls back to
    // the shared frame.
    Window window = SwingUtilities.windowForComponent(component);
    if (window == null) {
      return sharedFrame;
    }

    if (window instanceof Frame) {
      return (Frame) window;
    }

    return sharedFrame;
  }
}
