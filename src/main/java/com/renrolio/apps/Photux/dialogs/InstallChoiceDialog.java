/*
 * Builds a modal install dialog where the user picks a target directory, optional desktop and
 * start menu shortcuts, and an optional HTTP proxy. The constructor stores the inputs, builds both
 * tab panels once and wires the buttons. The show methods then refill the tab pane and block in
 * setVisible until install, cancel or the close box disposes the dialog. Only the install button
 * sets the confirmed flag, which the shortcut getters check. The directory combo listener updates
 * selectedDir as the user picks, and getProxyUri builds its URI from the network fields when
 * called.
 */
package com.renrolio.apps.Photux.dialogs;

import com.renrolio.apps.Photux.ChoiceDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.chooser.PlatformFileChooser;
import com.renrolio.phl.file.PathFormatter;
import com.renrolio.phl.label.FontAwareLabel;
import com.renrolio.phl.layout.TabularLayout;
import com.renrolio.phl.system.UserDirectories;
import com.renrolio.phl.ui.numeric.NumberField;
import com.renrolio.phl.window.WindowCentering;

public class InstallChoiceDialog
        extends JDialog
        implements ChoiceDialog {
    
    
    private static final Messages messages = new Messages();
    
    private static final String dialogTitle = messages.getMessage("InstallChoice.title");
    
    private static final String installLabel = messages.getMessage("InstallChoice.install");

    private static final String cancelLabel = messages.getMessage("InstallChoice.cancel");
    
    private static final String chooseDirLabel = messages.getMessage("InstallChoice.choosedir");
    
    private static final String baseDirLabel = messages.getMessage("InstallChoice.label.basedir");
    
    private static final String networkLabel = messages.getMessage("InstallChoice.label.network");
    
    private static final String desktopCheckLabel = messages.getMessage("InstallChoice.check.desktop");
    
    private static final String startMenuCheckLabel = messages.getMessage("InstallChoice.check.startmenu");

    private final String version = "0.55 22.04.2017 04:11 1-0";
    
    private static ImageIcon basedirIcon = IconLoader.loadIcon(InstallChoiceDialog.class.getResource("img/BasedirConf56.png"));
    
    private static ImageIcon networkIcon = IconLoader.loadIcon(InstallChoiceDialog.class.getResource("img/NetworkConf56.png"));
    
    /**
     * Looked up once when the class loads; a null result keeps the matching shortcut check box out
     * of the panel, so its getter then reports false.
     */
    private final static File startMenuDir = UserDirectories.getStartMenuDir();
    
    private final static File desktopDir = UserDirectories.getDesktopDir();
    
    /**
     * Directories offered in the combo, in order, with the first one becoming the initial
     * selection; if null, only the choose entry is listed, and only when that entry is allowed.
     */
    private final File[] candidateDirs;

    /**
     * Adds a last combo entry that opens a directory chooser.
     */
    private final boolean allowChooseDir;

    private final boolean showShortcutOptions;

    private final JTabbedPane tabs = new JTabbedPane();

    private final JButton installButton = new JButton(installLabel);

    private final JButton cancelButton = new JButton(cancelLabel);

    private final JComboBox dirCombo = new JComboBox();

    private final JTextField dirPathField = new JTextField();

    private final PlatformFileChooser dirChooser = new PlatformFileChooser();
    
    private final JCheckBox desktopCheck = new JCheckBox(desktopCheckLabel);
    
    private final JCheckBox startMenuCheck = new JCheckBox(startMenuCheckLabel);
    
    private final JPanel basedirPanel, networkPanel;
    
    private final JTextField proxyHostField = new JTextField();
    private final NumberField proxyPortField = new NumberField();
    private final JTextField proxyUserField = new JTextField();
    private final JPasswordField proxyPasswordField = new JPasswordField();
    
    /**
     * Set only by the install button; cancel and the close box leave it false, so isCancelled is
     * true for them.
     */
    private boolean confirmed = false;

    private boolean initialized = false;

    private boolean closed = false;
    
    /**
     * Directory currently picked, starting as the first candidate; it stays null while there are
     * no candidates and nothing has been chosen.
     */
    private File selectedDir = null;

    public InstallChoiceDialog(final File[] dirs, final boolean allowChooseDir) {
        // This form leaves the shortcut check boxes out.
        this(dirs, allowChooseDir, false);
    }

    public InstallChoiceDialog(final File[] dirs, final boolean allowChooseDir,
            final boolean showShortcutOptions) {
        super();
        this.setTitle(dialogTitle);
        // These must be assigned before the panels are built below, since buildBasedirPanel reads
        // all three.
        this.candidateDirs = dirs;
        this.allowChooseDir = allowChooseDir;
        this.showShortcutOptions = showShortcutOptions;
        // Port numbers have at most five digits, and an empty field is allowed so a proxy can be
        // entered without a port.
        proxyPortField.setMaxLength(5);
        proxyPortField.setAllowEmpty(true);
        
        final JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
        buttons.add(installButton);
        buttons.add(cancelButton);
        final JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(buttons);
        
        // Both panels are built once here and only reattached to the tab pane by the show methods,
        // so field contents survive between showings.
        basedirPanel = buildBasedirPanel();
        networkPanel = buildNetworkPanel();
        
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5));
        contentPanel.setAlignmentY(TOP_ALIGNMENT);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(tabs, BorderLayout.CENTER);
        contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
        this.setContentPane(contentPanel);
        
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                InstallChoiceDialog.this.dispose();
            }
        });
        installButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                confirmed = true;
                InstallChoiceDialog.this.dispose();
            }
        });
        
        // Because the dialog is modal, setVisible(true) in the show methods blocks until a button
        // listener or the close box disposes it; the getters are meant to be read after that
        // returns.
        this.setModal(true);    
        this.setResizable(false);
        this.setSize(400, 300);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        WindowCentering.centerWithInsets(this);
    }

    public void showWithBasedirTab() {
        // Clearing first keeps repeated show calls from adding the tabs twice, and an earlier
        // install press from counting for this showing.
        tabs.removeAll();
        confirmed = false;
        tabs.add(basedirPanel, messages.getMessage("InstallChoice.tab.basedir"));
        tabs.add(networkPanel, messages.getMessage("InstallChoice.tab.network"));
        setVisible(true);
    }
   
    /**
     * Shows only the network tab, so only proxy settings can change; directory and shortcut state
     * from earlier is kept as it was.
     */
    public void showNetworkTab() {
        tabs.removeAll();
        confirmed = false;
        tabs.add(networkPanel, messages.getMessage("InstallChoice.tab.network"));
        setVisible(true);
    }
    
    /**
     * True after cancel or the close box, and also before any install press in the current
     * showing.
     */
    public boolean isCancelled() {
        return (!confirmed);
    }

    /**
     * Not tied to confirmation: after a cancel this still returns the last picked directory, so
     * check isCancelled first.
     */
    public File getSelectedDir() {
        return selectedDir;
    }

    /**
     * False unless confirmed, even when the box is ticked; a box hidden because its directory is
     * null is never ticked, so it also gives false.
     */
    public boolean isStartMenuSelected() {
        if(!confirmed) {
            return false;
        }
        return startMenuCheck.isSelected();
    }
    
    
    /**
     * Follows the same confirmation rule as isStartMenuSelected.
     */
    public boolean isDesktopSelected() {
        if(!confirmed) {
            return false;
        }
        return desktopCheck.isSelected();
    }
    
    public URI getProxyUri() {
        final String host = proxyHostField.getText().trim();
        if(host.length() == 0) {
            return null;
        }
        String uriStr = null;
        try {
            // A NumberFormatException while reading the port makes the whole method return null,
            // rather than a URI without the port.
            final Integer port = proxyPortField.getInteger();           
            final String portStr = port == null ? "" : (":" + port.intValue());
            final String user = proxyUserField.getText().trim();
            final String pass = proxyPasswordField.getText().trim();
            if(user.length() > 0 && pass.length() > 0) {
                uriStr = "http://" + user + ":" + pass + "@" + host + portStr;
            } else if(user.length() > 0) {
                uriStr = "http://" + user + "@" + host + portStr;
            } else {
                uriStr = "http://" + host + portStr;
            }
            return new URI(uriStr);
        } catch(NumberFormatException nfe) {
            return null;
        } catch(URISyntaxException use) {
            // The uri may contain the proxy password, so only the host is logged
            System.out.println("Bad proxy uri for host '" + host + "'.");
            return null;
        }
    }
    
    /**
     * Adds, in order, the icon and label header, the directory combo, the read-only path field
     * and, when enabled, the shortcut boxes, then fills the combo and wires its listener.
     */
    private JPanel buildBasedirPanel() {        
        final JPanel labels = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
        labels.add(new FontAwareLabel(basedirIcon));
        labels.add(new FontAwareLabel(baseDirLabel));
        
        final JPanel basedirPanel = new JPanel(new TabularLayout(5, 8, "100%"));
        basedirPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        basedirPanel.setAlignmentY(TOP_ALIGNMENT);

        basedirPanel.add(labels);
        
        basedirPanel.add(dirCombo);
        basedirPanel.add(dirPathField);
        
        if(showShortcutOptions) {
            final JPanel checks = new JPanel(new TabularLayout(0, 0, "100%"));
            // Each box is added and ticked only when its directory lookup returned non-null.
            if(desktopDir != null) {
                checks.add(desktopCheck);
                desktopCheck.setSelected(true);
            }
            if(startMenuDir != null) {
                checks.add(startMenuCheck);
                startMenuCheck.setSelected(true);
            }
            basedirPanel.add(checks);
        }

        // Example: dirs {A, B} with allowChooseDir gives the items A, B and the choose label, with
        // A selected and its path shown in the field.
        if(candidateDirs != null) {
            for(int dirIdx = 0; dirIdx < candidateDirs.length; dirIdx++) {
                // Only the first entry sets selectedDir; later entries are only listed.
                if(selectedDir == null) {
                    selectedDir = candidateDirs[dirIdx];
                    dirPathField.setText(abbreviatePath(selectedDir));
                }
                dirCombo.addItem(new DirectoryItem(candidateDirs[dirIdx]));
            }
        }
        if(allowChooseDir) {
            dirCombo.addItem(chooseDirLabel);
        }
        
        // Registered after the items are added, so filling the combo does not run it.
        dirCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                final Object selected = dirCombo.getSelectedItem();
                if(selected instanceof DirectoryItem) {
                    final DirectoryItem dirItem = (DirectoryItem)selected;
                    selectedDir = dirItem.getDir();
                    dirPathField.setText(abbreviatePath(selectedDir));
                } else { // "choose directory" entry - let the user pick a directory
                    dirChooser.setSaveMode(true);
                    dirChooser.showDialog(InstallChoiceDialog.this);
                    // If the chooser returns no directory, selectedDir keeps its earlier value
                    // while the combo still shows the choose entry.
                    final File dir = dirChooser.getSelectedDirectory();
                    if(dir != null) {
                        selectedDir = dir;
                        dirPathField.setText(abbreviatePath(selectedDir));
                    }
                }
            }
        });
        // The path field only displays the current choice; code updates it and the user cannot
        // edit it.
        dirPathField.setEnabled(false);   
        
        return basedirPanel;
    }
    
    /**
     * Used by both the path field and the combo items, so both show the same shortened form; 70 is
     * the limit passed to PathFormatter.
     */
    private static String abbreviatePath(final File dir) {
        return PathFormatter.abbreviate(dir, 70);
    }
    
    /**
     * Builds the proxy host and port rows beneath an icon and label header, following the same
     * structure as the directory tab.
     */
    private JPanel buildNetworkPanel() {       
        final JPanel proxy = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
        proxy.add(new FontAwareLabel("Proxy Server"));
        proxy.add(proxyHostField);
        proxy.add(new FontAwareLabel("Proxy Port"));
        proxy.add(proxyPortField);
        proxy.setAlignmentY(TOP_ALIGNMENT);
        

        final JPanel labels = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
        labels.add(new FontAwareLabel(networkIcon));
        labels.add(new FontAwareLabel(networkLabel));

        final JPanel networkPanel = new JPanel(new TabularLayout(5, 8, "100%"));
        networkPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        networkPanel.setAlignmentY(TOP_ALIGNMENT);

        networkPanel.add(labels);
        networkPanel.add(proxy);        
        
        return networkPanel;
    }
    
    /**
     * Combo entry wrapping one candidate directory; the combo displays toString, so the
     * abbreviated label is computed once when the item is made.
     */
    private class DirectoryItem {
        
        final File dir;
        
        final String label;

        public DirectoryItem(final File dir) {
            this.dir = dir;
            this.label = abbreviatePath(dir);
        }
        
        public File getDir() {
            return dir;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
