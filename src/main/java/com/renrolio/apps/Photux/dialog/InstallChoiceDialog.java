/*
 * Modal dialog that lets the user pick an install directory, optionally ask for desktop and
 * start-menu shortcuts, and enter proxy settings. The constructor builds both panels but adds
 * neither to the tab pane; showAllTabs or showNetworkTab fills the pane and then blocks in
 * setVisible until the dialog is disposed. Install sets installRequested before disposing, while
 * Cancel and closing the window only dispose. After that the caller reads the outcome: selectedDir
 * holds the latest combo or chooser pick, the shortcut getters depend on installRequested, and
 * getInstallInfo builds a ProxyConfig from the network fields.
 */
package com.renrolio.apps.Photux.dialog;

import com.renrolio.apps.Photux.PhotuxDialog;
import com.renrolio.phl.icon.IconLoader;
import com.renrolio.phl.dialog.filechooser.PlatformFileDialog;
import com.renrolio.phl.fields.NumberField;
import com.renrolio.phl.file.FileNameAbbreviator;
import com.renrolio.phl.label.PlainLabel;
import com.renrolio.phl.layout.TabularLayout;
import com.renrolio.phl.proxy.ProxyConfig;
import com.renrolio.phl.support.SpecialFolders;
import com.renrolio.phl.window.WindowUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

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
import javax.swing.WindowConstants;

public class InstallChoiceDialog extends JDialog implements PhotuxDialog {

	private final String version = "0.36 13.02.2008 15:02 1-0";

	private static final Messages messages = new Messages();
	private static final String dialogTitle = messages.getString("InstallChoice.title");

	private static final String installText = messages.getString("InstallChoice.install");
	private static final String cancelText = messages.getString("InstallChoice.cancel");
	private static final String chooseDirText = messages.getString("InstallChoice.choosedir");

	private static final String baseDirLabel = messages.getString("InstallChoice.label.basedir");
	private static final String networkLabel = messages.getString("InstallChoice.label.network");

	private static final String desktopCheckText = messages.getString("InstallChoice.check.desktop");
	private static final String startMenuCheckText = messages.getString("InstallChoice.check.startmenu");

	private static ImageIcon baseDirIcon = IconLoader.loadIcon(InstallChoiceDialog.class.getResource("img/BasedirConf56.png"));
	private static ImageIcon networkIcon = IconLoader.loadIcon(InstallChoiceDialog.class.getResource("img/NetworkConf56.png"));

	/**
	 * Either folder may be null; a null folder keeps its shortcut checkbox off the panel.
	 */
	private static final File startMenuDir = SpecialFolders.getStartMenuDir();
	private static final File desktopDir = SpecialFolders.getDesktopDir();

	/**
	 * May be null; when it has entries, the first one becomes the preselected selectedDir.
	 */
	private final File[] candidateDirs;
	private final boolean allowBrowse;
	private final boolean showShortcutOptions;

	private final JTabbedPane tabs = new JTabbedPane();
	private final JButton installButton = new JButton(installText);
	private final JButton cancelButton = new JButton(cancelText);

	private final JComboBox dirCombo = new JComboBox();
	private final JTextField dirField = new JTextField();
	private final PlatformFileDialog dirChooser = new PlatformFileDialog();
	private final JCheckBox desktopCheck = new JCheckBox(desktopCheckText);
	private final JCheckBox startMenuCheck = new JCheckBox(startMenuCheckText);

	private final JPanel basedirPanel;

	private final JPanel networkPanel;
	private final JTextField proxyHostField = new JTextField();
	private final NumberField proxyPortField = new NumberField();
	private final JTextField proxyUserField = new JTextField();
	private final JPasswordField proxyPasswordField = new JPasswordField();

	/**
	 * Set only by the Install button; isCancelled, isStartMenuSelected and isDesktopSelected all
	 * depend on it.
	 */
	private boolean installRequested = false;

	private boolean closed = false;
	private boolean pending = false;

	/**
	 * Starts as the first candidate directory and is returned even after a cancel; it stays null
	 * when there were no candidates and nothing was browsed.
	 */
	private File selectedDir = null;

	/**
	 * Delegates with shortcut options hidden.
	 */
	public InstallChoiceDialog(File[] dirs, boolean allowBrowse) {
		this(dirs, allowBrowse, false);
	}

	public InstallChoiceDialog(File[] dirs, boolean allowBrowse, boolean showShortcutOptions) {
		this.setTitle(dialogTitle);

		// These three fields must be assigned before createBaseDirPanel runs below, because that
		// method reads all of them.
		this.candidateDirs = dirs;
		this.allowBrowse = allowBrowse;
		this.showShortcutOptions = showShortcutOptions;

		// An empty port is allowed and makes getInstallInfo return null, the same as an empty
		// host.
		proxyPortField.setMaxLength(5);
		proxyPortField.setAllowNull(true);

		// The one-row grid gives both buttons equal width, and the FlowLayout wrapper keeps that
		// pair at its preferred size instead of stretching it across the bottom edge.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
		buttonPanel.add(installButton);
		buttonPanel.add(cancelButton);

		JPanel buttonRow = new JPanel(new FlowLayout());
		buttonRow.add(buttonPanel);

		// Each panel is built once and reused; the show methods only re-add these instances to the
		// tab pane.
		basedirPanel = createBaseDirPanel();
		networkPanel = createNetworkPanel();

		JPanel contents = new JPanel(new BorderLayout());
		contents.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5));
		contents.setAlignmentY(TOP_ALIGNMENT);
		contents.setLayout(new BorderLayout());
		contents.add(tabs, BorderLayout.CENTER);
		contents.add(buttonRow, BorderLayout.SOUTH);

		this.setContentPane(contents);

		// Cancel leaves installRequested false, so isCancelled reports true; closing the window
		// through DISPOSE_ON_CLOSE has the same result.
		cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					InstallChoiceDialog.this.dispose();
				}
			});
		installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// The flag is set before dispose, so the value is already in place when the
					// blocked setVisible call in a show method returns.
					installRequested = true;
					InstallChoiceDialog.this.dispose();
				}
			});

		// Being modal makes setVisible in the show methods block until a button or the window
		// close disposes the dialog.
		this.setModal(true);
		this.setResizable(false);
		this.setSize(400, 300);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		WindowUtils.centerWindowConsideringInsets(this);
	}

	/**
	 * Clearing the pane first keeps a panel from being added twice when the dialog is shown again.
	 */
	public void showAllTabs() {
		tabs.removeAll();
		tabs.add(basedirPanel, messages.getString("InstallChoice.tab.basedir"));
		tabs.add(networkPanel, messages.getString("InstallChoice.tab.network"));
		this.setVisible(true);
	}

	/**
	 * The directory tab is left out, but selectedDir still holds the first candidate chosen while
	 * the panel was built.
	 */
	public void showNetworkTab() {
		tabs.removeAll();
		tabs.add(networkPanel, messages.getString("InstallChoice.tab.network"));
		this.setVisible(true);
	}

	public boolean isInstallRequested() {
		return installRequested;
	}

	/**
	 * True whenever Install was not pressed, which includes the state before the dialog has been
	 * shown.
	 */
	public boolean isCancelled() {
		return !installRequested;
	}

	public File getSelectedDir() {
		return selectedDir;
	}

	/**
	 * After a cancel this returns false whatever the box shows; when the shortcut options are
	 * hidden, the box stays unchecked, so this is false as well.
	 */
	public boolean isStartMenuSelected() {
		if(!installRequested) {
			return false;
		}
		return startMenuCheck.isSelected();
	}

	public boolean isDesktopSelected() {
		if(!installRequested) {
			return false;
		}
		return desktopCheck.isSelected();
	}

	/**
	 * Returns null when the host is blank, the port is empty, or the port text cannot be parsed;
	 * it does not check installRequested. For example, host " gateway " with port "8080" and empty
	 * credentials gives ProxyConfig("gateway", 8080, "", "").
	 */
	public ProxyConfig getInstallInfo() {
		String proxyHost = proxyHostField.getText().trim();
		if(proxyHost.length() == 0) {
			return null;
		}
		try {
			Integer proxyPort = proxyPortField.getInteger();
			if(proxyPort == null) {
				return null;
			}
			String proxyUser = proxyUserField.getText().trim();
			// User name and password are trimmed and may be empty strings in the result.
			String proxyPassword = proxyPasswordField.getText().trim();
			return new ProxyConfig(proxyHost, proxyPort.intValue(), proxyUser, proxyPassword);
		} catch(NumberFormatException ex) {
			return null;
		}
	}

	private JPanel createBaseDirPanel() {
		JPanel topControls = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
		topControls.add(new PlainLabel(baseDirIcon));
		topControls.add(new PlainLabel(baseDirLabel));

		JPanel baseDirContents = new JPanel(new TabularLayout(5, 8, "100%"));
		baseDirContents.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		baseDirContents.setAlignmentY(TOP_ALIGNMENT);
		baseDirContents.add(topControls);
		baseDirContents.add(dirCombo);
		baseDirContents.add(dirField);

		// The shortcut row appears only on request, and each box appears only when its special
		// folder was found.
		if(showShortcutOptions) {
			JPanel shortcutPanel = new JPanel(new TabularLayout(0, 0, "100%"));
			if(desktopDir != null) {
				shortcutPanel.add(desktopCheck);
			}
			if(startMenuDir != null) {
				shortcutPanel.add(startMenuCheck);
			}
			baseDirContents.add(shortcutPanel);
		}

		// With dirs {A, B}, selectedDir becomes A, the field shows A abbreviated, and the combo
		// lists A then B. Since the combo selects its first item, the shown entry matches
		// selectedDir.
		if(candidateDirs != null) {
			for(int i = 0; i < candidateDirs.length; i++) {
				if(selectedDir == null) {
					selectedDir = candidateDirs[i];
					dirField.setText(abbreviatePath(selectedDir));
				}
				dirCombo.addItem(new DirItem(candidateDirs[i]));
			}
		}

		// This entry is a plain String, not a DirItem, so selecting it takes the listener's
		// chooser branch.
		if(allowBrowse) {
			dirCombo.addItem(chooseDirText);
		}

		// The listener is attached only after the combo is filled, so adding items does not fire
		// it or open the chooser during construction.
		dirCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					Object selection = dirCombo.getSelectedItem();

					if(selection instanceof DirItem) {
						DirItem dirItem = (DirItem)selection;
						selectedDir = dirItem.getDir();
						dirField.setText(abbreviatePath(selectedDir));
					} else {
						// the "choose directory" entry opens a file chooser
						dirChooser.setSaveMode(true);
						dirChooser.showDialog(InstallChoiceDialog.this);
						File newDir = dirChooser.getSelectedDirectory();
						// If the chooser is cancelled, the previous selectedDir is kept, although
						// the combo still shows the choose-directory entry.
						if(newDir != null) {
							selectedDir = newDir;
							dirField.setText(abbreviatePath(selectedDir));
						}
					}
				}
			});
		// The field is display-only; the path changes only through the combo or the chooser.
		dirField.setEnabled(false);
		return baseDirContents;
	}

	/**
	 * The same limit of 70 is used for the field text and the combo labels, so both show a path
	 * identically.
	 */
	private static String abbreviatePath(File path) {
		return FileNameAbbreviator.abbreviate(path, 70);
	}

	/**
	 * Unlike the rest of the dialog, these field labels are fixed English strings and are not
	 * taken from Messages.
	 */
	private JPanel createNetworkPanel() {
		JPanel gridPanel = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
		gridPanel.add(new PlainLabel("Proxy Server"));
		gridPanel.add(proxyHostField);
		gridPanel.add(new PlainLabel("Proxy Port"));
		gridPanel.add(proxyPortField);
		gridPanel.add(new PlainLabel("Proxy Username"));
		gridPanel.add(proxyUserField);
		gridPanel.add(new PlainLabel("Proxy Password"));
		gridPanel.add(proxyPasswordField);
		gridPanel.setAlignmentY(TOP_ALIGNMENT);

		JPanel topLine = new JPanel(new TabularLayout(5, 8, "preferred,100%"));
		topLine.add(new PlainLabel(networkIcon));
		topLine.add(new PlainLabel(networkLabel));

		JPanel networkContents = new JPanel(new TabularLayout(5, 8, "100%"));
		networkContents.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		networkContents.setAlignmentY(TOP_ALIGNMENT);
		networkContents.add(topLine);
		networkContents.add(gridPanel);
		return networkContents;
	}

	/**
	 * Item class for the directory-chooser combo-box.
	 */
	private class DirItem {

		/**
		 * Keeps the full File for selection, while toString gives the abbreviated label that the
		 * combo's default renderer displays; the label is computed once, in the constructor.
		 */
		final File dir;
		final String label;

		public DirItem(File d) {
			dir = d;
			label = abbreviatePath(d);
		}

		public File getDir() {
			return dir;
		}

		public String toString() {
			return label;
		}
	}

}
