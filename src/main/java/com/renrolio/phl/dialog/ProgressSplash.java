package com.renrolio.phl.dialog;

import com.renrolio.ui.image.ImagePanel;
import com.renrolio.phl.system.OperatingSystem;
import com.renrolio.phl.window.WindowCentering;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Provides a splash screen that provides various types of progress feedback to indicate that
 * the program is loading while performing some activity.
 *
 */
public class ProgressSplash extends JDialog {
  private final JLabel messageLabel = new JLabel(" ");
  private final JProgressBar progressBar = new JProgressBar(0, 100);
  private int progress;

  /**
   * Creates a simple splash-screen with the specified image.
   * @param image The image to show.
   */
  public ProgressSplash(ImageIcon image) {
    buildLayout(image);
  }

  /**
   * This runs from the constructor, before subclass fields are initialized, so header, body and
   * footer overrides must not rely on their own instance fields.
   */
  private void buildLayout(ImageIcon image) {

    messageLabel.setForeground(Color.WHITE);

    ImagePanel imagePanel = new ImagePanel(image);
    imagePanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    imagePanel.setLayout(new BorderLayout());

    JComponent header;
    if ((header = createHeader()) != null) {
      imagePanel.add(header, BorderLayout.NORTH);
    }

    JComponent body;
    if ((body = createBody()) != null) {
      imagePanel.add(body, BorderLayout.CENTER);
    }

    JComponent footer;
    if ((footer = createFooter()) != null) {
      imagePanel.add(footer, BorderLayout.SOUTH);
    }

    setContentPane(imagePanel);
    setResizable(false);
    // Undecoration must precede pack, which makes the dialog displayable; after that, Swing throws
    // IllegalComponentStateException.
    setUndecorated(true);
    setTitle("");

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    Font messageFont = messageLabel.getFont();
    if (messageFont != null) {
      // The size is divided by 1.4, e.g. 12 points becomes about 8.57.
      messageLabel.setFont(messageFont.deriveFont(Font.PLAIN, (float)(messageFont.getSize() / 1.4)));
    }
    messageLabel.setForeground(Color.BLACK);

    // Packing first lets the centering use the final size; only Windows centers on the whole
    // screen.
    pack();
    if (OperatingSystem.isWindows()) {
      WindowCentering.centerOnScreen(this);
    } else {
      WindowCentering.centerWithInsets(this);
    }
  }

  /**
   * Called when the splash-screen needs to create a header section.
   * @return The header or null.
   */
  protected JComponent createHeader() {
    return null;
  }

  /**
   * Called when the splash-screen needs to create a body section.  For most conditions, the
   * supplied image is expected to suffice.
   * @return The body or null.
   */
  protected JComponent createBody() {
    return null;
  }

  /**
   * Called when the splash-screen needs the create a footer section.  The provided component
   * will be pre-configured with simple progress-indicator capabilities.  Changing the layout
   * will disable the functions provided by the pre-configured component.
   * @return The footer (component).
   */
  protected JComponent createFooter() {
    JPanel footerPanel = new JPanel();
    footerPanel.setBorder(new EmptyBorder(0, 10, 5, 10));
    footerPanel.setOpaque(false);
    footerPanel.setLayout(new BorderLayout(5, 0));
    footerPanel.add(progressBar, BorderLayout.CENTER);
    footerPanel.add(messageLabel, BorderLayout.SOUTH);

    JButton button;
    if ((button = createButton()) != null) {
      footerPanel.add(button, BorderLayout.EAST);
    }

    progressBar.setBorderPainted(true);
    progressBar.setStringPainted(false);
    // The bar stays hidden until the first progress update.
    progressBar.setVisible(false);

    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

    return footerPanel;
  }

  /**
   * Called when a button will be placed into the default footer.  This method allows for the
   * cancel button (or the like) to be created while preserving the progress indication capabilities.
   * @return The button to render in the default footer panel, or null.
   */
  protected JButton createButton() {
    return null;
  }

  /**
   * Only the message label's font changes, not the dialog's.
   */
  @Override
  public void setFont(Font font) {
    messageLabel.setFont(font);
  }

  public void setMessageColor(Color color) {
    messageLabel.setForeground(color);
  }

  /**
   * This may be called from any thread; off the event thread, the update is queued so Swing
   * components are touched only on the event dispatch thread.
   */
  public void updateProgress(final int value, final String text) {
    if (SwingUtilities.isEventDispatchThread()) {
      showProgress(value, text);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showProgress(value, text);
        }
      });
    }
  }

  private void showProgress(int value, String message) {
    // The raw value is kept, while the bar is clamped to its maximum of 100, e.g. 130 displays as
    // 100.
    progress = value;
    progressBar.setValue(Math.min(value, progressBar.getMaximum()));
    progressBar.setStringPainted(true);
    progressBar.setIndeterminate(false);
    progressBar.setVisible(true);
    messageLabel.setText(message);
  }
}
