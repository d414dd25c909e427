/*
 * Drives the starter's dialogs and the components they are built from. Each blocking dialog call
 * is started through Dialogs.show, its window is fetched with Dialogs.await, buttons are pressed
 * by their text, and the returned Future is joined to wait for the call to end. Changes to Swing
 * components go through onEdt. The cases cover the install-folder list with its file chooser, the
 * proxy URI from the network tab, NumberField's range, TabularLayout's growth and the disc-full
 * and workspace-error notices.
 */
package com.renrolio.apps.Photux.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrolio.phl.layout.TabularLayout;
import com.renrolio.phl.ui.dialogs.diskfull.DiscFullDialog;
import com.renrolio.phl.ui.numeric.NumberField;
import com.renrolio.testing.Dialogs;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 (first-run install) and 7 (network settings): the dialogs as the starter opens them. */
class InstallDialogJobTest {

    @TempDir
    File base;

    /**
     * invokeAndWait blocks until the action has run on the event thread, so the assertions that
     * follow see the change; it must not be called from the event thread itself.
     */
    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    /** Shows the dialog on its network tab alone, fills host and port, and presses the button. */
    private static InstallChoiceDialog networkTab(final String host, final String port, String button) throws Exception {
        // Uses a new dialog built with null and true; the overload below also takes one that has
        // been shown before.
        return networkTab(new InstallChoiceDialog(null, true), host, port, button);
    }

    private static InstallChoiceDialog networkTab(final InstallChoiceDialog dialog, final String host, final String port,
            String button) throws Exception {
        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                dialog.showNetworkTab();
            }
        });
        Dialogs.await();
        // The first text field is taken as the host and the second as the port.
        final List<JTextField> fields = Dialogs.all(dialog, JTextField.class);
        // With the network tab shown alone, the tabbed pane must hold exactly one tab.
        assertEquals(1, Dialogs.all(dialog, JTabbedPane.class).get(0).getTabCount());
        onEdt(new Runnable() {
            public void run() {
                fields.get(0).setText(host);
                fields.get(1).setText(port);
            }
        });
        // Joining the Future after the press waits until showNetworkTab has returned, so the proxy
        // URI and cancel state read later are final.
        Dialogs.press(dialog, button);
        shown.get();
        return dialog;
    }

    @Test
    void installGivesTheFolderChosenInTheListOrTheFileChooser() throws Exception {
        final File first = new File(base, "first/PHOTUX");
        final File second = new File(base, "second/PHOTUX");
        final File chosen = new File(base, "chosen");
        chosen.mkdirs();
        // The combo must show both folders plus "Choose folder ..." as the third entry, index 2,
        // with the first folder selected at the start.
        final InstallChoiceDialog dialog = new InstallChoiceDialog(new File[] {first, second}, true, false);
        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                dialog.showWithBasedirTab();
            }
        });
        Dialog window = Dialogs.await();
        assertEquals("Photux installation", window.getTitle());
        final JComboBox combo = Dialogs.all(dialog, JComboBox.class).get(0);
        assertEquals(3, combo.getItemCount());
        assertEquals("Choose folder ...", combo.getItemAt(2));
        assertEquals(first, dialog.getSelectedDir());
        onEdt(new Runnable() {
            public void run() {
                combo.setSelectedIndex(1);
            }
        });
        assertEquals(second, dialog.getSelectedDir());

        // Selecting index 2 opens the file chooser, so the selection runs through Dialogs.show and
        // the test thread stays free to work the chooser; the checked exception is wrapped because
        // Runnable.run cannot throw it.
        Future<Object> choosing = Dialogs.show(new Runnable() {
            public void run() {
                try {
                    onEdt(new Runnable() {
                        public void run() {
                            combo.setSelectedIndex(2);
                        }
                    });
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The chooser's window is awaited with the install dialog passed in, as the window opened
        // from it.
        Dialog chooserWindow = Dialogs.await(window);
        final JFileChooser chooser = Dialogs.all(chooserWindow, JFileChooser.class).get(0);
        assertEquals("Choose a folder", chooser.getDialogTitle());
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(chosen);
                chooser.approveSelection();
            }
        });
        // Waiting for the selection call to return before reading getSelectedDir ensures the
        // approved folder has been taken over.
        choosing.get();
        assertEquals(chosen, dialog.getSelectedDir());

        // Install closes the dialog without cancelling, and the folder picked in the chooser stays
        // selected.
        Dialogs.press(dialog, "Install");
        shown.get();
        assertFalse(dialog.isCancelled());
        assertEquals(chosen, dialog.getSelectedDir());
    }

    @Test
    void networkTabGivesTheProxyUriThatIsSaved() throws Exception {
        InstallChoiceDialog dialog = networkTab("proxy.example.org", "3128", "Install");
        assertFalse(dialog.isCancelled());
        assertEquals("http://proxy.example.org:3128", dialog.getProxyUri().toString());
        // The host is trimmed and an empty port leaves the port out; an empty host gives no URI at
        // all, even with a port.
        assertEquals("http://proxy.example.org", networkTab(" proxy.example.org ", "", "Install").getProxyUri().toString());
        assertNull(networkTab("", "3128", "Install").getProxyUri());
        assertTrue(networkTab("proxy.example.org", "3128", "Cancel").isCancelled());
        // The dialog that was closed with Install is shown again and cancelled, so its cancel
        // state follows the latest button.
        assertTrue(networkTab(dialog, "proxy.example.org", "3128", "Cancel").isCancelled());
    }

    @Test
    void aPortBeyondTheIntRangeIsRefusedAndPanelsMayGrow() throws Exception {
        NumberField port = new NumberField();
        // 99999999999 is above Integer.MAX_VALUE (2147483647), so getInteger must throw instead of
        // returning a wrapped value.
        port.setText("99999999999");
        assertThrows(NumberFormatException.class, () -> port.getInteger());
        // With "100%" as the second column the panel's maximum width must exceed its minimum, so
        // the text field's column can stretch.
        JPanel panel = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
        panel.add(new JLabel("Proxy Server"));
        panel.add(new JTextField());
        assertTrue(panel.getMaximumSize().width > panel.getMinimumSize().width);
    }

    @Test
    void discFullAndWorkspaceErrorNoticesSayWhatHappened() throws Exception {
        // The notice must name the lack of free space and close with OK.
        final DiscFullDialog discFull = new DiscFullDialog();
        Future<Object> shown = Dialogs.show(new Runnable() {
            public void run() {
                discFull.show();
            }
        });
        Dialog window = Dialogs.await();
        assertEquals("Disc full", window.getTitle());
        assertTrue(Dialogs.text(window).contains("not enough free space"), Dialogs.text(window));
        Dialogs.press(window, "OK");
        shown.get();

        final File workdir = new File(base, "PHOTUX");
        shown = Dialogs.show(new Runnable() {
            public void run() {
                // WorkspaceErrorDialog shows itself from its constructor; its text must carry both
                // the folder and the exception's message.
                new WorkspaceErrorDialog(workdir, new IOException("No directory"));
            }
        });
        window = Dialogs.await();
        String text = Dialogs.text(window);
        assertTrue(text.contains(workdir.toString()) && text.contains("No directory"), text);
        Dialogs.press(window, "OK");
        shown.get();
    }
}
