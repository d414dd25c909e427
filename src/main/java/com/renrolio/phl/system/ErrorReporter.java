/*
 * Shows a modal error dialog with English and German text. Its ERROR tab asks the user to mail the
 * report to a contact, and its REPORT tab holds the error text followed by the cause's stack
 * trace. Both the Exit button and closing the window end the program with status 1. Because the
 * dialog is modal, setVisible blocks the constructing thread until then.
 */
package com.renrolio.phl.system;

import com.renrolio.phl.window.WindowCentering;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class ErrorReporter 
{
	/**
	 * Zeigt einen Reporter und beendet anschließend das Programm
	 */
	public ErrorReporter(final String error, final Throwable cause, final String contact)
	{
		// All the work happens in the dialog's constructor; the reporter object itself holds no
		// state.
		new ErrorDialog(error, cause, contact);
	}

	private class ErrorDialog extends JDialog
	{
		private			final 	JTabbedPane	tabs			=	new JTabbedPane();
		private 		final 	JButton 		exitButton  	= 	new JButton("Exit");

		/**
		 * The cause's stack trace is printed unconditionally, so cause must not be null. A blank
		 * line separates the stack trace from the error text.
		 */
		public ErrorDialog(final String error, final Throwable cause, final String contact)
		{
			StringWriter stringWriter	=	new StringWriter();
			PrintWriter  printWriter	=	new PrintWriter(stringWriter);
							 cause			.	printStackTrace(printWriter);
							  printWriter	.	close();
			buildContent(error + "\n\n" + stringWriter.toString(), contact);
		}

		/**
		 * The contact string appears twice in the HTML label, once in the English instructions and
		 * once in the German ones.
		 */
		public void buildContent(final String content, final String contact)
		{
			JLabel label			=	new JLabel
										(
											"<html>" 															+ 
												"<h1>SYSTEM-ERROR</h1>"							+ 
												"Please copy REPORT with &lt;ctrl&gt;A &lt;ctrl&gt;C"	+ 
												"<br>"															+ 
												"paste it in an email with &lt;ctrl&gt;V"			+ 
												"<br>"															+ 
												"and send it to: <b>" + contact + "</b>"			+ 
												"<br><br>"														+ 
												"Bitte kopieren Sie den REPORT mit &lt;strg&gt;A &lt;strg&gt;C"	+ 
												"<br>"															+ 
												"f&uuml;gen diesen mit &lt;strg&gt;V in eine EMail ein"				+ 
												"<br>"															+ 
												"und senden diese an: <b>" + contact + "</b>"			+ 
												"<br><br>"														+ 
												"</html>"
										);
			JPanel panel				=	new JPanel(new FlowLayout());
							label				.	setFont(label.getFont().deriveFont(Font.PLAIN));
							panel				.	setBorder(BorderFactory.createEmptyBorder(8,5,8,5));
							panel				.	add(label);
							panel				.	setAlignmentY(Component.TOP_ALIGNMENT);

			JPanel reportPanel		=	new JPanel(new BorderLayout());
							reportPanel		.	setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			JScrollPane scroller	=	new JScrollPane();
			// The area is left editable and placed inside scroll bars that are always shown. This
			// lets the user select all of a long report and copy it, as the label instructs.
			JTextArea   textArea	=	new JTextArea(content);
							textArea				.	setEditable(true);
							scroller				.	setViewportView(textArea);
							scroller				.	setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
							scroller				.	setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
							reportPanel		. 	add(scroller);

			JPanel buttonPanel		=	new JPanel(new FlowLayout());
							buttonPanel		.	setBorder(BorderFactory.createEmptyBorder(2,5,2,5));
							buttonPanel		.	add(exitButton);

			tabs								.	add(panel,	"ERROR");
			tabs								.	add(reportPanel,	"REPORT");

			this			.	getContentPane		().	setLayout(new BorderLayout());
			this			.	getContentPane		().	add(tabs, BorderLayout.CENTER);
			this			.	getContentPane		().	add(buttonPanel, BorderLayout.SOUTH);


			/* Event-Listener */
			exitButton		.	addActionListener(new ActionListener() {
							     public void actionPerformed(final ActionEvent e) { System.exit(1); }
							  });

			// windowClosing runs before the DISPOSE_ON_CLOSE default takes effect and calls exit,
			// so closing the window also ends the program.
			this				.	addWindowListener(new WindowAdapter() 
							  {
							     public void windowClosing(final WindowEvent e) { System.exit(1); }
							  });

			// Modality is set and the dialog made visible only after layout and centering, so this
			// final call blocks until the user exits.
			this				.	setModal(true);
								this.	setResizable(false);
								this.	setTitle("SYSTEM-ERROR");
								this.	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
								this.	setSize(400,300);
								WindowCentering.centerWithInsets(this);
								this.	setVisible(true);
		}
	}
}
