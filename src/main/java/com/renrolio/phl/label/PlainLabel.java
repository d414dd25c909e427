package com.renrolio.phl.label;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Plain label with Y alignment fix.
 */
public class PlainLabel extends JLabel {
    
    /**
     * Create the label.
     * @param label label text
     */
    public PlainLabel(String label) {
        super(label);
        // Top alignment keeps this label level with its neighbours in layouts that honour Y
        // alignment.
        setAlignmentY(Component.TOP_ALIGNMENT);
        // Keeps the look-and-feel font family and size but drops any bold style.
        setFont(getFont().deriveFont(Font.PLAIN));
    }
    
    /**
     * Create the label.
     * @param image label image
     */
    public PlainLabel(Icon image) {
        super(image);
        setAlignmentY(Component.TOP_ALIGNMENT);
        setFont(getFont().deriveFont(Font.PLAIN));
    }
}
