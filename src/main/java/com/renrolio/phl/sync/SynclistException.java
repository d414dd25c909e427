/*
 * Signals that a synclist names a remote file the server could not deliver.
 */
package com.renrolio.phl.sync;

import java.io.IOException;

public class SynclistException extends IOException {
  public SynclistException(String synclistName, String remoteName) {
    super("Synclist '" + synclistName + "' containing missing file '"
        + remoteName + "'.");
  }
}
