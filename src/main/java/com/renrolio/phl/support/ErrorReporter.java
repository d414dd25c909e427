/*
 * Shows a modal, fixed-size error dialog as soon as an ErrorReporter is constructed. The
 * throwable's stack trace is rendered into a string, prefixed by the given title text, and shown
 * read-only in a REPORT tab beside an ERROR tab with English and German instructions to mail it to
 * the given address. The Exit button and closing the window both end the JVM with status 1.
 */
package com.renrolio.phl.support;

import com.renrolio.phl.window.WindowUtils;

import java.awt.BorderLayout;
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

public class ErrorReporter {
	
	public ErrorReporter(String title, Throwable t, String supportEmail){
		// The constructor blocks here until the modal dialog goes away, because buildContent ends
		// with setVisible(true).
		new ErrorDialog(this, title, t, supportEmail);
	}
	
	static class ErrorDialog extends JDialog {
		
		private final JTabbedPane tabs;
		private final JButton exitButton;
		private final ErrorReporter owner;

		/**
		 * The message parameter receives the reporter's title and becomes the start of the report;
		 * t must not be null.
		 */
		public ErrorDialog(ErrorReporter errorReporter, String message, Throwable t, String supportEmail) {
			owner = errorReporter;
			tabs = new JTabbedPane();
			exitButton = new JButton("Exit");

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// printStackTrace writes into the StringWriter, and closing the PrintWriter flushes it
			// before sw.toString() is read.
			t.printStackTrace(pw);
			pw.close();

			// E.g. message "Load failed" gives a report of "Load failed", a blank line, then the
			// trace.
			buildContent(message + "\n\n" + sw.toString(), supportEmail);
		}

		public void buildContent(String errorReport, String supportEmail) {
			JLabel label = new JLabel(
					"<html><h1>SYSTEM-ERROR</h1>"
					+ "Please copy REPORT with &lt;ctrl&gt;A &lt;ctrl&gt;C<br>"
					+ "paste it in an email with &lt;ctrl&gt;V<br>"
					+ "and send it to: <b>" + supportEmail + "</b><br><br>"
					+ "Bitte kopieren Sie den REPORT mit &lt;strg&gt;A &lt;strg&gt;C<br>"
					+ "f&uuml;gen diesen mit &lt;strg&gt;V in eine EMail ein<br>"
					+ "und senden diese an: <b>" + supportEmail + "</b><br><br>"
					+ "</html>");

			JPanel errorPanel = new JPanel(new FlowLayout());
			label.setFont(label.getFont().deriveFont(Font.PLAIN));
			errorPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
			errorPanel.add(label);
			errorPanel.setAlignmentY(TOP_ALIGNMENT);

			JPanel reportPanel = new JPanel(new BorderLayout());
			reportPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JScrollPane scroller = new JScrollPane();
			JTextArea textArea = new JTextArea(errorReport);
			textArea.setEditable(false);
			scroller.setViewportView(textArea);
			// Both scroll bars always show, since the text area does not wrap long trace lines by
			// default.
			scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			reportPanel.add(scroller);

			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
			buttonPanel.add(exitButton);

			tabs.add(errorPanel, "ERROR");
			tabs.add(reportPanel, "REPORT");

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(tabs, BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			exitButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Status 1 ends the whole JVM, not just the dialog.
					System.exit(1);
				}
			});
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(1);
				}
			});

			// Modality must be set before setVisible, which then blocks the caller until the
			// dialog is disposed.
			setModal(true);
			setResizable(false);
			setTitle("SYSTEM-ERROR");
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(400, 300);
			// Centering comes after setSize, so the 400 by 300 size is what gets centered.
			WindowUtils.centerWindowConsideringInsets(this);
			setVisible(true);
		}

	}

}
