/*
 * Moves an AWT window to the center of the screen, either across the whole screen or within the
 * area left after subtracting the screen insets. Both methods use the window's current size, so a
 * window that has not been sized yet puts its top-left corner at the center.
 */
package com.renrolio.phl.window;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

public class WindowUtils
{

	/**
	 * Center a java window.
	 */

	public static void centerWindowConsideringInsets( Window win )
	{
		Toolkit kit = win.getToolkit();
		Insets scnInsets = kit.getScreenInsets( win.getGraphicsConfiguration() );
		Dimension scnSize = kit.getScreenSize();

		int x, y;
		if ( scnInsets == null )
		{
			x = ( scnSize.width - win.getWidth() ) / 2;
			y = ( scnSize.height - win.getHeight() ) / 2;
		}
		else
		{
			// Example: a 1920-wide screen with a left inset of 100 and an 800-wide window gives
			// (1920-100-800)/2+100 = 610.
			x = ( scnSize.width - ( scnInsets.left + scnInsets.right ) - win.getWidth() ) / 2 + scnInsets.left;
			y = ( scnSize.height - ( scnInsets.top + scnInsets.bottom ) - win.getHeight() ) / 2 + scnInsets.top;
		}

		win.setLocation( x, y );
	}


	public static void centerWindow( Window window )
	{
		Dimension screenSize = window.getToolkit().getScreenSize();
		window.setLocation( ( screenSize.width - window.getWidth() ) / 2, ( screenSize.height - window.getHeight() ) / 2 );
	}

}
