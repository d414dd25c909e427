/*
 * Marker interface that extends ManagedWindow and adds no methods.
 */
package com.renrolio.apps.Photux;

import com.renrolio.ManagedWindow;

public interface ChoiceDialog extends ManagedWindow {
    
}
