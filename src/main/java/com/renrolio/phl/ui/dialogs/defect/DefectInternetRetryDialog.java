/*
 * Configures an OK/Cancel dialog with an icon loaded from the img folder beside the class. The
 * title, the question and the OK label come from localized messages, with the OK label taken from
 * the retry message key.
 */
package com.renrolio.phl.ui.dialogs.defect;

import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.OkCancelDialog;
import com.renrolio.phl.text.LocalizedMessages;

public class DefectInternetRetryDialog extends OkCancelDialog 
{
private		static final LocalizedMessages	messages		=	new LocalizedMessages(DefectInternetRetryDialog.class);
private     				String					pendingText	=	"";	

 	public DefectInternetRetryDialog()
 	{
 		initialize();
 	}
 	
 	private void initialize()
 	{
		this.setIcon(IconLoader.loadIcon(DefectInternetRetryDialog.class.getResource("img/DefectInternet56.png")));
		this.setTitle			( messages.getMessage("DefectInternetRetryDialog.title"	)	);
		this.setOkText			( messages.getMessage("DefectInternetRetryDialog.retry"	)	);
		this.setMessage		( messages.getMessage("DefectInternetRetryDialog.question")	);
 	}
 	
}
