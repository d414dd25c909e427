/*
 * Builds a fixed notice dialog: the constructor requests a garbage collection, then sets an icon,
 * a localized title and message, and passes null as the cancel text.
 */
package com.renrolio.phl.dialogs.disc;

import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.BasicDialog;
import com.renrolio.phl.messages.ResourceMessages;

/**
 * Dialog shown to the user when the hard disc is full.
 */
public class DiscFullDialog extends BasicDialog{
	private static final ResourceMessages messages = new ResourceMessages(DiscFullDialog.class);
	
	public DiscFullDialog(){
		initUi();
	}
	
	private void initUi(){		
		System.gc();
		setIcon(IconLoader.loadIcon(DiscFullDialog.class.getResource("img/DiscFullDialog56.png")));
		
		setTitle(messages.builder("DiscFullDialog.title").toString());
		
		setCancelText(null);
		
		setMessage(messages.builder("DiscFullDialog.info").toString());
	}
}
