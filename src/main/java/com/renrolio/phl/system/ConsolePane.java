/*
 * Shows everything printed to System.out and System.err in a styled text pane, with error text in
 * red. The constructor points both standard streams at PrintStreams over ConsoleStream instances.
 * Their write methods turn the bytes into strings and pass them to appendText. appendText inserts
 * each piece at the end of the document and styles it. At the start of each new line it prefixes
 * the time elapsed since the previous write. Both streams go through the one synchronized
 * appendText, so they share the timing and line-start state.
 */
package com.renrolio.phl.system;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import com.renrolio.phl.util.TimeFormatter;

public class ConsolePane extends JEditorPane
{
/**
 * These are captured when the class is initialized, which is before any pane's constructor
 * redirects the streams. They therefore keep the streams that were in place before the first pane
 * existed.
 */
private 	static 					final PrintStream							originalOut				=	System.out;
private 	static 					final PrintStream							originalErr				=	System.err;

private 	final 					SimpleAttributeSet						outputStyle			= 	new SimpleAttributeSet();
private 	final 					SimpleAttributeSet						errorStyle				= 	new SimpleAttributeSet();
private 	final 					HashMap										attributeCache		= 	new HashMap();
private 	final 					ConsoleStream								outStream				= 	new ConsoleStream(outputStyle,  false);
private 	final 					PrintStream									outPrinter				= 	new PrintStream(outStream);
private 	final 					ConsoleStream								errStream				= 	new ConsoleStream(errorStyle, true);
private 	final 					PrintStream									errPrinter				= 	new PrintStream(errStream);
private 	final 					StyledEditorKit							editorKit 				= 	new StyledEditorKit();

private 	final			 			boolean										echoToConsole;
private 						String										pendingLine				= 	null;
private 						boolean										autoScroll				= 	false;

private 						long											lastWriteTime			= 	0;
private 						int											writeCount				= 	0;
private 						boolean										atLineStart				= 	true;

 	/**
 	 * Each new pane redirects both standard streams to itself, so the most recently constructed
 	 * pane receives all later output.
 	 */
 	public ConsolePane()
 	{
 		echoToConsole = false;
 		setEditorKit(editorKit);
		StyleConstants.setForeground(errorStyle, Color.red);
		redirectOut();
		redirectErr();
 	} 

	/**
	 * Returns the stream installed before, so a caller can restore it with System.setOut.
	 */
	public PrintStream redirectOut()
	{
		PrintStream oldOut 	= System.out;
		System.setOut(outPrinter);
		return oldOut;
	}

	public PrintStream redirectErr()
	{
		PrintStream oldErr 	= System.err;
		System.setErr(errPrinter);
		return oldErr;
	}

	public void setAutoScroll(final boolean autoScroll)
	{
		this.autoScroll = autoScroll;
	}


	/**
	 * The elapsed-time prefix is added only when the previous write ended a line and an earlier
	 * write exists. For example, a line written 1500 ms after the last write gets TimeFormatter's
	 * rendering of 1500 plus a space. The text is inserted without attributes and then styled with
	 * replace set to false, so the given attributes are merged in; null attributes fall back to
	 * outputStyle. An empty text that does not start a line makes charAt(-1) throw, and the
	 * Throwable catch swallows it, so nothing is appended.
	 */
	private synchronized void appendText(final String text, final SimpleAttributeSet attributes)
	{
		try 
		{
			StyledDocument doc		=	(StyledDocument) getDocument();
			int            len			=	doc.getLength();
			String         output	=	null;
			if (atLineStart && lastWriteTime > 0) {
				long time = System.currentTimeMillis() - lastWriteTime;
				output = TimeFormatter.formatMillis(time) + " " + text;
			} 
			else {
				output = text;
			}
			lastWriteTime = System.currentTimeMillis();
			char lastChar = output.charAt(output.length() - 1);
			doc								.	insertString(len, output, null);
			doc								.	setCharacterAttributes
													(
														len, output.length(), 
														attributes == null ? outputStyle : attributes, 
														false
													);
			// maintain time line context
			atLineStart = (lastChar == '\n' || lastChar == '\r');
		} 
		catch (BadLocationException ble) 
		{
			// ignore
		} 
		catch (Throwable e) 
		{
			// ignore
		}
	}

	/**
	 * Wraps the pane in a one-cell GridLayout panel so it fills the scroll viewport, and scrolls
	 * 20 pixels per unit step.
	 */
	public JFrame showInFrame()
	{
		JFrame frame = new JFrame();
		frame						.	setSize(300,300);
		JPanel panel				=	new JPanel(new GridLayout(1,1));
						panel			.	add(this);
		JScrollPane scPane      =	new JScrollPane(panel);
						scPane			.	getVerticalScrollBar().setUnitIncrement(20);
												frame.getContentPane().add(scPane);
												frame.setVisible(true);
		return frame;
	}

 	/**
 	 * Output stream that appends the written text to the pane.
 	 */
	private class ConsoleStream extends FilterOutputStream 
	{
		private final 			SimpleAttributeSet			attributes;
		private final 			boolean							isError;

		/**
		 * The wrapped ByteArrayOutputStream is never written, because every write variant is
		 * overridden to send its bytes to the pane instead.
		 */
		public ConsoleStream(final SimpleAttributeSet attributes, final boolean isError)
		{
			super(new ByteArrayOutputStream());
			this.attributes = attributes;
			this.isError	 = isError;
		}

		public void write(final byte[] bytes) throws IOException
		{
			if (echoToConsole)
			{
				if (isError)
				{
					ConsolePane.originalErr.write(bytes);
				}
				else
				{
					ConsolePane.originalOut.write(bytes);
				}
			}
			if (isError)
			{
				writeCount++;	// count writes to the error stream
				if (pendingLine != null)
				{
					char lastCh=lastChar();
													if (lastCh=='\n' || lastCh=='\r' || lastCh==0) {
														appendText(pendingLine, attributes);
													}
				}
			}
			appendText(new String(bytes), attributes);
			if (autoScroll)
			{
				// Moving the caret to the document end makes the pane scroll to the newest text.
				setCaretPosition(getDocument().getLength());
			}
		}

		public void write(final int b) throws IOException
		{
			// A single byte goes the same way as an array, not into the unused buffer.
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(final byte[] bytes, final int offset, final int length) throws IOException 
		{
			if (echoToConsole) 
			{
				if (isError) 
				{
					ConsolePane.originalErr.write(bytes, offset, length);
				} 
				else 
				{
					ConsolePane.originalOut.write(bytes, offset, length);
				}
			}
			if (isError)
			{
				writeCount++;	// count writes to the error stream
				if (pendingLine != null)
				{
					char lastCh=lastChar();
													if (lastCh=='\n' || lastCh=='\r' || lastCh==0) {
														appendText(pendingLine, attributes);
													}
				}
			}
			appendText(new String(bytes, offset, length), attributes);
			if (autoScroll)
			{
				setCaretPosition(getDocument().getLength());
			}
		}

		/**
		 * Returns the last character of the document, or 0 when the document is empty or cannot be
		 * read.
		 */
		private char lastChar()
		{
			try
			{
				int len=getDocument().getLength();
				if (len<=0) return 0;
				return getDocument().getText(len-1,1).charAt(0);
			}
			catch (Exception e1)
			{
				return 0;
			}
		}

	} 
}
