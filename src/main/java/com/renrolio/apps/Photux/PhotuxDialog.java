package com.renrolio.apps.Photux;

import com.renrolio.AppWindow;

/**
 * Marker interface for Photux dialogs.
 */
public interface PhotuxDialog extends AppWindow {
}
