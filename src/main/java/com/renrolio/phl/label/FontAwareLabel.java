/*
 * A label that sets its font to plain style when it is built and again on each "font" property
 * event it receives.
 */
package com.renrolio.phl.label;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A JLabel that responds to font changes by keeping a plain font.
 *
 */
public class FontAwareLabel extends JLabel implements PropertyChangeListener {
  public FontAwareLabel(String label) {
    super(label);
    setFont(getFont().deriveFont(Font.PLAIN));
  }

  public FontAwareLabel(Icon icon) {
    super(icon);
    setFont(getFont().deriveFont(Font.PLAIN));
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if ("font".equals(evt.getPropertyName())) {
      // The family and size of the current font are kept, and only the style becomes plain.
      setFont(getFont().deriveFont(Font.PLAIN));
    }
  }
}
