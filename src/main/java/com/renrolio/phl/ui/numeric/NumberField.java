package com.renrolio.phl.ui.numeric;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A JTextField that allows entry of integer or decimal numbers and exposes
 * the result as a Number (a BigInteger or BigDecimal).
 * 
 * Input that would make the text unparsable is rejected while typing.
 */
public class NumberField extends JTextField 
{
	private boolean  integerOnly =true;	//false => decimal numbers;
	private Number   value;						// null => empty or unparsable
	private boolean  allowEmpty  =false;		// true => empty input is valid
	private boolean  allowNegative=false;		// true => negative numbers are accepted
	private int      maxLength   =Integer.MAX_VALUE;	// limit input length

	/**
	 * The verifier keeps focus in the field while its text is invalid.
	 */
	public NumberField() {
		setInputVerifier(new NumberFieldVerifier());
		setHorizontalAlignment(JTextField.RIGHT);
	}
	/**
	 * @return null if (empty but allowEmpty) or Integer equivalent of current value.
	 * @throws NumberFormatException bad int format
	 */
	public Integer getInteger() 
	throws NumberFormatException
	{
		// Returns null only when the field is empty and empty input is allowed. Every other case
		// goes through getIntValue and may throw.
		if (isEmpty() && allowEmpty) return null;
		return new Integer(getIntValue());
	}
	public int getIntValue() 
	throws NumberFormatException
	{
		if (!hasValue()) throw new NumberFormatException("Bad int value '"+getText()+"'.");
		// In decimal mode the fraction is dropped, so 1.9 gives 1. A value outside the int range
		// is refused rather than cut to its low 32 bits.
		double number = value.doubleValue();
		if (number <= Integer.MIN_VALUE - 1.0 || number >= Integer.MAX_VALUE + 1.0) throw new NumberFormatException("Bad int value '"+getText()+"'.");
		return value.intValue();
	}
	/**
	 * @return true if View is empty and Model is cleared
	 */
	public boolean isEmpty() {
		// Both must hold: no parsed value and no text.
		return (value==null && getText().length()==0);
	}
	/**
	 * @return true if Model has a numeric value (eg not "" or "abc")
	 * @see #isEmpty()
	 */
	public boolean hasValue() {
		return value != null;
	}
	/**
	 * Sets whether an empty field counts as valid input (default <code>false</code>).
	 */
	public void setAllowEmpty(boolean allow) {
		allowEmpty = allow;
	}
	public void setMaxLength(int max) {
		maxLength = max;
	}
	public boolean isDecimalAllowed() {
		return !integerOnly;
	}
	/**
	 * @return the parsed number, or null if the text is unparsable or negative
	 *         while negative numbers are not allowed
	 * @param text the text to parse; in decimal mode a comma is read as decimal point
	 */
	private Number parseNumber(final String text)
	{
		try {
			if (isDecimalAllowed())
			{
		        // A comma is read as the decimal point, so "3,5" parses as 3.5.
		        String cleansedNumber = text.replace(',', '.');
				BigDecimal bd = new BigDecimal(cleansedNumber);
				if (!allowNegative) {
					// A negative number is treated like unparsable text. "-0" has signum 0 and is
					// accepted.
					if (bd.signum() == -1) return null;
				}
				return bd;
			}
			else {
				BigInteger bi = new BigInteger(text);
				if (!allowNegative) {
					if (bi.signum() == -1) return null;
				}
				return bi;
			}
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}
	/**
	 * Installs NumberDocument so that every edit, typed or pasted, is checked.
	 */
	protected Document createDefaultModel() {
		return new NumberDocument();
	}
	/**
	 * Accepts the field's text if it parses as a number, or if it is empty and empty input is allowed.
	 */
	private class NumberFieldVerifier extends InputVerifier
	{
		public boolean shouldYieldFocus(JComponent source)
		{
			if (!super.shouldYieldFocus(source))
			{
				return false;
			}
			// Focus moves on only when the base check passes and the text verifies. Verifying also
			// refreshes the cached value.
			return this.verify(source);
		}
		public boolean verify(JComponent component)
		{
			String txt = ((NumberField)component).getText();
			value = parseNumber(txt);
			if (value != null) return true;
			// Text that does not parse is valid only when it is empty and empty input is allowed.
			if (!allowEmpty || !(getText().length()==0)) return false;
			return true;
		}
	}
	/**
	 * Document that keeps the parsed value up to date and rejects unparsable input.
	 */
	private class NumberDocument extends PlainDocument
	{
		public void remove(int offs, int len) 
		throws BadLocationException 
		{
			super.remove(offs,len);
			// Deletions are never refused, so the value may become null, for example after
			// clearing the field.
			value = parseNumber(getText(0,getLength()));
		}
		public void insertString(int offs, String str, AttributeSet a)
		throws BadLocationException {
			boolean lengthError = false;
			if (str == null) return;
			int len = str.length();
			char[] chars = str.toCharArray();
			StringBuffer buf = new StringBuffer(chars.length);
			// The check counts existing text plus the insert. With maxLength 5 and 3 characters
			// present, inserting 3 is refused whole.
			if ((len+getLength()) > maxLength) {
				lengthError=true;
			}
			else {
				for (int i = 0; i < chars.length; i++) {
					char c = chars[i];
					buf.append(c);
				}
			}
			if (lengthError) {
				// input would exceed the maximum length: reject it
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (lengthError) Toolkit.getDefaultToolkit().beep();
			super.insertString(offs, buf.toString(), a);
			// undo the insert if the text no longer parses
			Number newValue = parseNumber(getText(0,getLength()));
			if (newValue==null) {
				// Removes exactly the inserted span, and remove() recomputes the value. Partial
				// entries such as a lone "-" are refused this way.
				remove(offs, buf.toString().length());
				newValue = parseNumber(getText(0,getLength()));
			}
			value = newValue;
		}
	}
}
