package com.renrolio.phl.dialog.chooser;

import com.renrolio.phl.dialog.filechooser.FileSelector;
import com.renrolio.phl.system.OperatingSystem;

import java.awt.Component;
import java.io.File;

/**
 * Uses the AWT or Swing file-chooser, according to host computer system.
 *
 */
public class PlatformFileChooser implements FileSelector {
  private static File lastDirectory = null;

  private final FileSelector delegate;

  /**
   * Construct a file-chooser function for use with the default directory.
   */
  public PlatformFileChooser() {
    // On Mac the native AWT dialog is used; every other system uses the Swing chooser.
    if (OperatingSystem.isMac()) {
      delegate = new AwtFileChooser();
    } else {
      delegate = new SwingFileChooser();
    }
    // The static directory is shared by all instances and is applied only when set.
    if (lastDirectory != null) {
      setCurrentDirectory(lastDirectory);
    }
  }

  public void showDialog(Component parentComponent) {
    delegate.showDialog(parentComponent);
  }

  public File getSelectedDirectory() {
    return delegate.getSelectedDirectory();
  }

  public void setCurrentDirectory(File directory) {
    delegate.setCurrentDirectory(directory);
  }

  public void setSaveMode(boolean saveMode) {
    delegate.setSaveMode(saveMode);
  }
}
