package com.renrolio.phl.dialog;

import com.renrolio.phl.messages.ResourceMessages;
import com.renrolio.phl.text.StringReplacer;
import com.renrolio.phl.window.WindowUtils;
import com.renrolio.phl.layout.TabularLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Simple OK/Cancel dialog.
 */
public class BasicDialog extends JDialog {
    private static final ResourceMessages messages =
            new ResourceMessages(BasicDialog.class);
    
    /**
     * Resolved once when the class loads, from the bundle keyed on BasicDialog.
     */
    private static final String okLabel = messages.getString("BasicDialog.ok");
    private static final String cancelLabel = messages.getString("BasicDialog.cancel");
    
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    
    private final Component originalOwner;
    
    private JPanel contentPane = null;
    private boolean sizeSet = false;
    private boolean okVisible = true;
    private boolean cancelVisible = true;
    private JButton focusButton = null;
    private Icon icon = null;
    private String tooltip = null;
    private JComponent content = null;
    private JPanel contentHolder = null;
    
    /** Whether the dialog was closed with the OK button. */
    protected boolean cancelled = false;
    
    private static Frame sharedFrame = new Frame();
        
    /**
     * Create the dialog.
     */
    public BasicDialog(){
        // With no owner, buildLayout centres the dialog on screen instead of relative to a
        // component.
        this.originalOwner=null;
        // Passing the default labels makes both buttons visible from the start.
        setOkText(okLabel);
        setCancelText(cancelLabel);        
        setModal(true);
    }
    
    
    /**
     * Wraps html if not already present.
     * @param message message to wrap
     * @return if it doesn't already start with html, adds opening/closing
     * tags to the string and substitutes newlines with html line breaks.
     */
    public static String wrapHtml(String message){
        
        // Only an all-lowercase or all-uppercase opening tag counts; "<Html" gets wrapped again. A
        // null message throws NullPointerException.
        if(message.startsWith("<html")||message.startsWith("<HTML"))
            return message;
        
        // Example: "a\nb" becomes "<html>a<br>b</html>", so the JLabel renders the line break.
        return "<html>"+
                StringReplacer.replace(message,"\n","<br>")+
                "</html>";
    }
    

    
    /**
     * Sets the icon shown beside the content.
     * @param icon the icon or null
     */
    public void setIcon(Icon icon){
        this.icon=icon;
        // Every setter that changes the layout clears contentPane, so the next pack, centre or
        // show rebuilds it.
        this.contentPane=null;
    }
    
    /**
     * Sets the text for the ok label.
     * @param text the ok text or null
     */
    public void setOkText(String text){
        // Null hides the button instead of showing empty text; the old text stays on the hidden
        // button.
        if (text==null) {
            okVisible=false;
        } else {
            okVisible=true;
            // Texts of 5 characters or fewer get two spaces on each side to widen the button, e.g.
            // "OK" becomes "  OK  ".
            okButton.setText((text.length()>5)?text:"  "+text+"  ");
        }        
        this.contentPane=null;
    }
        
    /**
     * Sets the text for the cancel label.
     * @param text the cancel text or null
     */
    public void setCancelText(String text){
        if (text==null) {
            cancelVisible=false;
        } else {
            cancelVisible=true;
            cancelButton.setText((text.length()>5)?text:"  "+text+"  ");
        }
        this.contentPane=null;
    }
    
    /**
     * Sets the message.
     * @param text text of message
     */
    public void setMessage(String text){
        String message = wrapHtml(text);
        JLabel messageLabel = new JLabel(message);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.PLAIN));
        setContent(messageLabel);
    }
    
    /**
     * Set the content for the dialog.
     * @param component the content component
     */
    public void setContent(JComponent component) {
        // Throws IllegalArgumentException only when the content field is already non-null.
        if (content!=null) {
            throw new IllegalArgumentException("Content already set.");
        }
        
        // Created on first use; later calls add to the same holder.
        if (contentHolder == null) {
            contentHolder = new JPanel(new TabularLayout("100%"));
        }
        
        contentHolder.add(component);
        this.contentPane=null;
    }
    
    /**
     * Sets the size.
     * @param w width
     * @param h height
     */
    public void setSize(int w,
            int h)
    {
        super.setSize(w,h);
        // Marks the size as explicit so buildLayout does not pack over it.
        this.sizeSet=true;
    }
    
    /**
     * Sets the size.
     * @param size Dimension to be used
     */
    public void setSize(Dimension size) {
        super.setSize(size);
        this.sizeSet=true;
    }
    
    /**
     * Builds the layout, then packs the dialog.
     */
    public void pack() {
        buildLayout();
        super.pack();
        // After packing the size is no longer explicit, so a later rebuild may pack again.
        this.sizeSet=false;
    }
    
    /**
     * Centers this dialog.
     */
    public void centerDialog() {
        // The layout must exist first so the size is final before centring.
        buildLayout();
        WindowUtils.centerWindowConsideringInsets(this);
    }
    
    /**
     * Builds the layout, resets the result and shows the dialog.
     */
    public void show() {
        
        buildLayout();
        // Resets the result on every show, so closing the window without a button cancels.
        cancelled=true;
        focusDefaultButton();
        super.show();
    }
    
    /**
     * Show or hide the dialog.
     * @param visible whether the dialog is visible
     */
    public void setVisible(boolean visible) {
        // Only showing rebuilds; hiding goes straight to the superclass.
        if(visible){
            buildLayout();
            cancelled=true;
            focusDefaultButton();
        }
        super.setVisible(visible);
    }
    
    /**
     * Check if the dialog was cancelled.
     * @return whether the dialog was cancelled and the values it contained
     * should be ignored.
     */
    public boolean isConfirmed(){
        return !cancelled;
    }
    
    private void buildLayout(){
        // The built pane is reused until a setter clears it.
        if(contentPane!=null) return;
        
        // Assigned before the pack near the end, because pack calls buildLayout again; the
        // non-null field makes that nested call return at once.
        contentPane=new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 5));
        contentPane.setAlignmentY(Component.TOP_ALIGNMENT);
        // One row with a 10 px gap; GridLayout gives both buttons the same width.
        JPanel buttonPane = new JPanel(new GridLayout(1, 2, 10, 0));
        
        if(okVisible)
            buttonPane.add(okButton);
        
        if(cancelVisible)
            buttonPane.add(cancelButton);
        
        // FlowLayout keeps the button row at its preferred size and centred, not stretched across
        // the SOUTH area.
        JPanel flowPanel=new JPanel(new FlowLayout());
        flowPanel.add(buttonPane);
        
        contentPane.add(flowPanel, BorderLayout.SOUTH);
        // A content component takes precedence over the holder built by setContent.
        if(content!=null) {
            contentPane.add(content, BorderLayout.CENTER);
        } else if (contentHolder!=null) {
            contentPane.add(contentHolder, BorderLayout.CENTER);
        }
        
        if(icon!=null){
            JLabel icon_label = new JLabel(icon);
            // Blank or whitespace-only tooltips are not set.
            if (tooltip!=null&&tooltip.trim().length()>0) {
                icon_label.setToolTipText(tooltip);
            }
            JPanel icon_panel = new JPanel();
            icon_panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            icon_panel.add(icon_label);
            contentPane.add(icon_panel, BorderLayout.WEST);
        }
        
        setContentPane(contentPane);
        // A size given through setSize is kept; otherwise the dialog is packed to fit.
        if(!sizeSet) pack();

        
        // A rebuild after a setter keeps the listeners of the first build.
        if (okButton.getActionListeners().length == 0)
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancelled=false;
                dispose();
            }
        });
        
        if (cancelButton.getActionListeners().length == 0)
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                cancelled=true;
                dispose();
            }
        });
        
        setModal(true);
        
        // No owner: centre on screen; otherwise position next to the owner.
        if (originalOwner==null) {
            centerDialog();
        } else {
            setLocationRelativeTo(originalOwner);
        }
    }
    
    private void focusDefaultButton(){
        // Focus is only requested when focusButton is one of the two buttons.
        if(focusButton==null) return;

        if(focusButton==okButton)
            okButton.requestFocus();
        
        if(focusButton==cancelButton)
            cancelButton.requestFocus();
    }
}
