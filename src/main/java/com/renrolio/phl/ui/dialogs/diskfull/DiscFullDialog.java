/*
 * Configures an OK/Cancel dialog with an icon from the img folder beside the class and a localized
 * title and info message. It passes null as the cancel text and requests a garbage collection
 * before loading anything.
 */
package com.renrolio.phl.ui.dialogs.diskfull;

import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.OkCancelDialog;
import com.renrolio.phl.text.LocalizedMessages;

public class DiscFullDialog extends OkCancelDialog
{
private 	static final LocalizedMessages	messages	=	new LocalizedMessages(DiscFullDialog.class);

 	public DiscFullDialog()
 	{
 		initialize();
 	}
 	
 	private void initialize()
 	{
		System.gc();
		this.setIcon(IconLoader.loadIcon(DiscFullDialog.class.getResource("img/DiscFullDialog56.png")));
		this.setTitle			( messages.createMessage("DiscFullDialog.title").toString()	);
		this.setCancelText	( null														);
		this.setMessage		( messages.createMessage("DiscFullDialog.info").toString()		);
 	}
 	
}
