/*
 * STAND-IN for the LayoutEditor, the program that the starter downloads and starts; not part of
 * the product. It shows the arguments it was started with in a plain window and writes them, one
 * a line, to editor-args.txt in the folder that its --path argument names. Built into a jar as the
 * README says, and put on the update server stand-in as updates/LayoutEditor.jar.
 */
package com.renrolio.apps.LayoutEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class LayoutEditor {

    public static void main(final String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--path")) {
                Writer out = new OutputStreamWriter(new FileOutputStream(new File(args[i + 1], "editor-args.txt")), "UTF-8");
                try {
                    for (String arg : args) {
                        out.write(arg + "\n");
                    }
                } finally {
                    out.close();
                }
                break;
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("LayoutEditor stand-in");
                frame.add(new JScrollPane(new JList(args)));
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(600, 400);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
