/*
 * Sets up a retry prompt: the constructor loads an icon and takes the title, the OK-button label
 * and the message from the class's resource messages by key, so confirming the dialog is the retry
 * action.
 */
package com.renrolio.phl.dialogs.network;

import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.BasicDialog;
import com.renrolio.phl.messages.ResourceMessages;

public class DefectInternetRetryDialog extends BasicDialog{
	private static final ResourceMessages messages = new ResourceMessages(DefectInternetRetryDialog.class);
	private String statusText = "";
	
	public DefectInternetRetryDialog(){
		initUi();
	}
	
	private void initUi(){
		setIcon(IconLoader.loadIcon(DefectInternetRetryDialog.class.getResource("img/DefectInternet56.png")));
		
		setTitle(messages.getString("DefectInternetRetryDialog.title"));
		
		setOkText(messages.getString("DefectInternetRetryDialog.retry"));

		setMessage(messages.getString("DefectInternetRetryDialog.question"));
	}
}
