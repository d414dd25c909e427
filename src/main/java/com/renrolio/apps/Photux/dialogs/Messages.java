/*
 * Subclass of LocalizedMessages adding nothing; the dialogs take their text from it.
 */
package com.renrolio.apps.Photux.dialogs;

import com.renrolio.phl.text.LocalizedMessages;

public class Messages
        extends LocalizedMessages {
    
}
