package com.renrolio.phl.dialog;

import com.renrolio.phl.text.StringReplacer;
import com.renrolio.phl.layout.TabularLayout;
import com.renrolio.phl.text.LocalizedMessages;
import com.renrolio.phl.window.WindowCentering;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A layout for a simple OK/Cancel dialog.
 *
 */
public class OkCancelDialog extends JDialog {
  /**
   * Button labels are looked up once when the class loads and are shared by every dialog.
   */
  private static final LocalizedMessages messages = new LocalizedMessages(OkCancelDialog.class);
  private static final String okLabel = messages.getMessage("BasicDialog.ok");
  private static final String cancelLabel = messages.getMessage("BasicDialog.cancel");

  private final JButton okButton = new JButton();
  private final JButton cancelButton = new JButton();

  private final Component parentComponent;

  private final Border bottomBorder = BorderFactory.createEmptyBorder(0, 0, 5, 0);
  private final Border sideBorder = BorderFactory.createEmptyBorder(0, 0, 0, 5);

  private JPanel contentPanel = new JPanel(new BorderLayout());

  private boolean okVisible = true;
  private boolean cancelVisible = true;

  private JButton defaultButton = null;

  private Icon defaultIcon = null;
  private Icon icon = null;

  private JLabel secondaryIconLabel = null;
  private JLabel iconLabel = null;

  private Border defaultBorder = null;
  private Border iconBorder = null;

  private String tooltip = null;

  private JComponent content = null;
  private JPanel contentWrapper = null;

  protected boolean placed = false;
  protected boolean cancelled = false;

  private static Frame sharedFrame = new Frame();
  private JPanel iconPanel = null;
  private JPanel placeholderPanel = null;

  /**
   * Construct a dialog without a parent component.
   */
  public OkCancelDialog() {
    // This constructor always leaves the parent null, so showing the dialog always centers it.
    parentComponent = null;

    contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5));
    contentPanel.setAlignmentY(TOP_ALIGNMENT);
    setContentPane(contentPanel);

    setOkText(okLabel);
    setCancelText(cancelLabel);
    registerListeners();
    // The dialog is modal, so showing it blocks the caller until it closes.
    setModal(true);
  }

  /**
   * Text already starting with "<html" or "<HTML" is returned unchanged; mixed case such as
   * "<Html" is wrapped again. Otherwise newlines become line breaks, e.g. "a\nb" gives
   * "<html>a<br>b</html>". A null string throws NullPointerException.
   */
  public static String toHtml(String s) {
    if (s.startsWith("<html") || s.startsWith("<HTML")) {
      return s;
    } else {
      return "<html>" + StringReplacer.replace(s, "\n", "<br>") + "</html>";
    }
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    updateIcon();
  }

  /**
   * Assign the OK button text.  If set to null, the button is hidden.
   *
   * @param okText The OK button text.
   */
  public void setOkText(String okText) {
    if (okText == null) {
      okVisible = false;
    } else {
      okVisible = true;
      // Labels of five characters or fewer get two spaces on each side so the button is not too
      // narrow, e.g. "OK" becomes "  OK  ".
      okButton.setText((okText.length() > 5) ? okText : "  " + okText + "  ");
    }
    // The button row is rebuilt on every change; both setters run in the constructor, so a row
    // exists before the dialog is shown.
    layoutButtons();
  }

  /**
   * Assign the Cancel button text.  If set to null, the button is hidden.
   *
   * @param cancelText The Cancel button text.
   */
  public void setCancelText(String cancelText) {
    if (cancelText == null) {
      cancelVisible = false;
    } else {
      cancelVisible = true;
      cancelButton.setText((cancelText.length() > 5) ? cancelText : "  " + cancelText + "  ");
    }
    layoutButtons();
  }

  /**
   * Assigns a HTML-formatted label to the dialog as the content.
   *
   * @param text The label text.
   */
  public void setMessage(String text) {
    text = toHtml(text);
    // render message in non-bold font
    JLabel messageLabel = new JLabel(text);
    messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
    setContent(messageLabel);
  }

  /**
   * Assigns the content component for the dialog.  Scrolling is generally provided by the component
   * and not by this class.
   *
   * @param component The content component for the dialog.
   */
  public void setContent(JComponent component) {
    if (content != null) {
      throw new IllegalArgumentException("Content already set.");
    }
    content = component;
    // The wrapper is created on the first and only call.
    if (contentWrapper == null) {
      contentWrapper = new JPanel(new TabularLayout("100%"));
    }
    contentWrapper.add(component);
    contentPanel.add(contentWrapper, BorderLayout.CENTER);
  }

  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);
  }

  @Override
  public void setSize(Dimension dimension) {
    super.setSize(dimension);
  }

  public void centerWindow() {
    WindowCentering.centerWithInsets(this);
    placed = true;
  }

  /**
   * Displays the dialog AFTER resetting the confirmation status.  If the dialog has a parent
   * component and has not been placed yet, it is positioned relative to that component.
   * Otherwise the dialog is centered.
   */
  @Override
  @SuppressWarnings({"deprecation"})
  public void show() {
    // The flag is reset before each display, so isConfirmed reflects only presses made after this
    // show, and closing the window without a button counts as cancelling.
    cancelled = true;

    focusDefaultButton();

    // Packing comes before positioning so the placement uses the final size.
    pack();
    // Once centerWindow has run, later shows center again instead of following the parent.
    if ((parentComponent == null) || placed) {
      centerWindow();
    } else {
      setLocationRelativeTo(parentComponent);
    }

    super.show();
  }

  /**
   * Shows or hides the dialog.  When showing, the confirmation status is reset first and some
   * vertical padding is added after packing.  If the dialog has a parent component and has not
   * been placed yet, it is positioned relative to that component.  Otherwise the dialog is centered.
   */
  @Override
  @SuppressWarnings({"deprecation"})
  public void setVisible(boolean b) {

    if (b) {
      cancelled = true;
      focusDefaultButton();
      // Height grows by 50 pixels after packing, e.g. a packed height of 200 becomes 250. The
      // positioning below also runs when hiding.
      pack();

      // extra vertical padding after packing
      setSize(getWidth(), getHeight() + 50);
    }

    if ((parentComponent == null) || placed) {
      centerWindow();
    } else {
      setLocationRelativeTo(parentComponent);
    }

    super.setVisible(b);
  }

  /**
   * Returns the inverse of the cancelled flag, which the OK button clears and which the Cancel
   * button and showing the dialog set.
   *
   * @return <code>true</code> if the cancelled flag is not set.
   */
  public boolean isConfirmed() {
    // Closing the window without pressing a button leaves the flag as showing set it, so this
    // then returns false.
    return !cancelled;
  }

  /**
   * Called when the OK button is pressed.  Override in sub-class.
   */
  protected void onOk() {
    // Overrides that do not call this must close the dialog themselves.
    dispose();
  }

  /**
   * Called when the Cancel button is pressed.  Override in sub-class.
   */
  protected void onCancel() {
    dispose();
  }

  /**
   * Does nothing when no default button is chosen; only the OK or Cancel button can receive focus.
   */
  private void focusDefaultButton() {
    if (defaultButton == null) {
      return;
    }
    if (defaultButton == okButton) {
      okButton.requestFocus();
    }
    if (defaultButton == cancelButton) {
      cancelButton.requestFocus();
    }
  }

  private void layoutButtons() {
    JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
    if (okVisible) {
      buttons.add(okButton);
    }
    if (cancelVisible) {
      buttons.add(cancelButton);
    }

    JPanel buttonRow = new JPanel(new FlowLayout());
    buttonRow.add(buttons);
    contentPanel.add(buttonRow, BorderLayout.SOUTH);
  }

  /**
   * A null icon leaves any existing icon panel untouched. The panel is added to the WEST region
   * once, and its label is replaced on each call.
   */
  private void updateIcon() {
    if (icon != null) {
      iconLabel = new JLabel(icon);
      updateTooltips();
      // The side border keeps a 5-pixel gap to the content, and an icon border is nested inside
      // it.
      if (iconBorder != null) {
        iconLabel.setBorder(BorderFactory.createCompoundBorder(sideBorder, iconBorder));
      } else {
        iconLabel.setBorder(sideBorder);
      }
      if (iconPanel == null) {
        iconPanel = new JPanel(new FlowLayout());
        contentPanel.add(iconPanel, BorderLayout.WEST);
      }
      iconPanel.removeAll();
      iconPanel.add(iconLabel);
    }
  }

  private void updateTooltips() {
    // A null or blank tooltip leaves any existing tooltips unchanged.
    if ((tooltip == null) || (tooltip.trim().length() == 0)) {
      return;
    }
    if (iconLabel != null) {
      iconLabel.setToolTipText(tooltip);
    }
    if (secondaryIconLabel != null) {
      secondaryIconLabel.setToolTipText(tooltip);
    }
  }

  private void registerListeners() {
    // The flag is set before the hook runs, so onOk and onCancel overrides see its new value.
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelled = false;
        onOk();
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        cancelled = true;
        onCancel();
      }
    });
  }
}
