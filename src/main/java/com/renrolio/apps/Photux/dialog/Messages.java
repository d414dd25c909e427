package com.renrolio.apps.Photux.dialog;

import com.renrolio.phl.messages.ResourceMessages;

/**
 * ResourceMessages for Photux.
 */
public class Messages extends ResourceMessages {
}
