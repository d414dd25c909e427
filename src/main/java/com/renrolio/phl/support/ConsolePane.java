/*
 * Text area that, once constructed, replaces both System.out and System.err with a single
 * PrintStream over AreaStream, which appends each written byte range to this area as a String.
 * showInWindow places the area in a 300 by 300 frame with scrolling. The overridden write methods
 * go straight to the area and bypass the ByteArrayOutputStream handed to the filter base.
 */
package com.renrolio.phl.support;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class intercepts System.out and System.err, copying their contents into
 * a JTextArea.
 */
public class ConsolePane extends JTextArea {

    private AreaStream sink = new AreaStream(this);
    /**
     * Shared by stdout and stderr, so both kinds of output interleave in one area.
     */
    private PrintStream printStream = new PrintStream(sink);

    public ConsolePane() {
        super();
        // Redirection happens as soon as a pane is built, and the previous streams are not kept.
        redirectStdout();
        redirectStderr();
    }

    public void redirectStdout() {
        System.setOut(printStream);
    }

    public void redirectStderr() {
        System.setErr(printStream);
    }

    public JFrame showInWindow() {
        JFrame window = new JFrame();
        window.setSize(300, 300);
        window.getContentPane().add(new JScrollPane(this));
        window.setVisible(true);
        return window;
    }
    private static class AreaStream extends FilterOutputStream {

        private final ConsolePane owner;

        public AreaStream(ConsolePane owner) {
            super(new ByteArrayOutputStream());
            this.owner = owner;
        }

        public void write(byte[] bytes) throws IOException {
            // Bytes are decoded with the platform default charset.
            owner.append(new String(bytes));
        }

        public void write(int b) throws IOException {
            // A single byte goes the same way as an array, not into the unused buffer.
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] bytes, int loc, int len) throws IOException {
            // Only the len bytes starting at loc are decoded.
            String text = new String(bytes, loc, len);
            owner.append(text);
        }
    }
}
