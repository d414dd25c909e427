package com.renrolio.phl.dialog;

import com.renrolio.phl.imaging.ImagePanel;
import com.renrolio.phl.support.OperatingSystem;
import com.renrolio.phl.window.WindowUtils;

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
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Progress status dialog.
 */
public class ProgressDialog extends JDialog {
    private JLabel messageLabel = new JLabel(" ");
    /**
     * Captured before any font change, so the scaled message font below derives from the
     * look-and-feel default.
     */
    private Font baseFont=messageLabel.getFont();
    
    /**
     * Range is 0 to 100 percent.
     */
    private JProgressBar progressBar = new JProgressBar(0,100);
    
    private int progress;
    
    /**
     * Creates the dialog.
     * @param splash the image to show in the dialog
     */
    public ProgressDialog(ImageIcon splash){
        init(splash);
    }
    
    private void init(ImageIcon splash){
        messageLabel.setForeground(Color.WHITE);
        
        // The image panel as content pane puts the splash image behind all regions.
        JPanel contentPane = new ImagePanel(splash);
        contentPane.setBorder(new BevelBorder(BevelBorder.RAISED));
        contentPane.setLayout(new BorderLayout());
        
        
        // These hooks run from the constructor, so an override runs before the subclass's own
        // fields are initialised.
        JComponent header = createHeader();
        
        // A null hook result leaves that region empty.
        if (header!=null) contentPane.add(header, BorderLayout.NORTH);
        
        JComponent center = createCenter();
        
        if (center!=null) contentPane.add(center, BorderLayout.CENTER);
        
        JComponent footer = createFooter();
        
        if (footer!=null) contentPane.add(footer, BorderLayout.SOUTH);
        
        setContentPane(contentPane);
        setResizable(false);
        // Must happen before the dialog becomes displayable; after the pack below it would throw
        // IllegalComponentStateException.
        setUndecorated(true);
        setTitle("");
        // The window controls cannot close the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        // Example: a 12 pt base font gives 12 / 1.4, about 8.57 pt.
        messageLabel.setFont(baseFont.deriveFont(Font.PLAIN,(float)(baseFont.getSize()/1.4)));
        messageLabel.setForeground(Color.BLACK);
        
        // Packed before centring so the final size is known.
        pack();
        
        if (OperatingSystem.isWindows()) {
            WindowUtils.centerWindow(this);
        } else {
            WindowUtils.centerWindowConsideringInsets(this);
        }
    }

    /**
     * Create the header panel for the dialog. Implementation always returns null.
     * Subclasses may override to create custom headers; the default layout is
     * {@code BorderLayout} with this component in the {@code NORTH}.
     * @return the header panel
     */
    protected JComponent createHeader() {
        return null;
    }

    /**
     * Create the center panel for the dialog. Implementation returns null.
     * Subclasses may provide a custom center component, the default layout
     * is {@code BorderLayout} with this component in the {@code CENTER}
     * @return the center panel
     */
    protected JComponent createCenter() {
        return null;
    }

    /**
     * Create the footer panel for the dialog. Implementation includes a
     * progress bar, the message label and, if one is returned by
     * {@link #createActionButton()}, an action button. The default layout is
     * {@code BorderLayout} with this component in the {@code SOUTH}.
     * @return the footer panel
     */
    protected JComponent createFooter() {
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(0,10,5,10));
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout(5, 0));
        panel.add(progressBar,BorderLayout.CENTER);
        panel.add(messageLabel, BorderLayout.SOUTH);
        
        JButton button = createActionButton();
        
        if (button != null) {
            panel.add(button, BorderLayout.EAST);
        }
        
        progressBar.setBorderPainted(true);
        progressBar.setStringPainted(false);
        // Stays indeterminate until the first setProgress call.
        progressBar.setIndeterminate(true);
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        return panel;
    }

    /**
     * Create the action button for the dialog. Implementation returns null.
     * @return the action button
     */
    protected JButton createActionButton() {
        return null;
    }
    
   /**
    * Override setFont to capture font changes for message font.
    * @param font the new font
    */
   public void setFont(Font font) {
       // Only the message label takes the font; the dialog's own font is not changed.
       messageLabel.setFont(font);
   }    

    /**
     * Sets the message color.
     * @param color text color
     */
    public void setMessageColor(Color color){
        messageLabel.setForeground(color);
    }
    
    /**
     * Update the progress information.
     * @param progress the progress percentage completed (0-100)
     * @param message the progress msg
     */
    public void setProgress(int progress,
            String message){
        this.progress=progress;
        progressBar.setValue(progress);
        // The first update switches the bar to determinate mode and shows the percentage text.
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(false);
        messageLabel.setText(message);
    }
}
