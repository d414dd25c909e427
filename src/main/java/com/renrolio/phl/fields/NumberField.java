/*
 * Text field whose model, NumberDocument, reparses the whole text after every insert and remove
 * and stores the result in value, undoing any insertion that leaves unparseable text.
 * NumberVerifier parses again when focus would leave and keeps focus unless the text is a number,
 * or is empty with allowNull set. getInt and getInteger read only the cached value, so they
 * reflect the last edit or verification. Decimal mode parses a BigDecimal and accepts a comma as
 * separator; integer mode parses a BigInteger.
 */
package com.renrolio.phl.fields;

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
 * NumberField is a text field for either integers or decimal numbers.
 * BigDecimal is used for decimal numbers; BigInteger is used for integers.
 * 
 * To set the size, use <code>setMaxLength</code>.
 */
public class NumberField extends JTextField {
	private boolean integerOnly = true;
	/**
	 * Last parsed number of the text, or null when it does not parse; written by NumberDocument on
	 * each edit and by NumberVerifier.
	 */
	private Number value;
	private boolean allowNull = false;
	private boolean allowNegative = false;
	/**
	 * Compared in insertString against the current length plus the inserted characters.
	 */
	private int maxLength = Integer.MAX_VALUE;

	public NumberField() {
		setInputVerifier(new NumberVerifier(this));
		setHorizontalAlignment(RIGHT);
	}
	/**
	 * @throws NumberFormatException
	 */
	public Integer getInteger() throws NumberFormatException{
		// Empty text with allowNull gives null; any other case goes to getInt, which throws on a
		// missing or out-of-range value.
		if (isEmpty() && allowNull) return null;
		return new Integer(getInt());
	}
	/**
	 * @throws NumberFormatException
	 */
	public int getInt() throws NumberFormatException {
		if (!hasValue()) {
			throw new NumberFormatException("Bad int value '" + getText() + "'.");
		}
		// A value outside the int range is refused, as intValue() would keep only its low 32 bits.
		double number = value.doubleValue();
		// For example 2147483648 equals Integer.MAX_VALUE + 1.0 and is refused, while 2147483647
		// passes.
		if (number <= Integer.MIN_VALUE - 1.0 || number >= Integer.MAX_VALUE + 1.0) {
			throw new NumberFormatException("Bad int value '" + getText() + "'.");
		}
		return value.intValue();
	}
	public boolean isEmpty() {
		// True only when nothing parsed and the text has no characters at all.
		return value==null && getText().length()==0;
	}
	public boolean hasValue() {
		return value!=null;
	}
	public void setAllowNull(boolean yes) {
		allowNull = yes;
	}
	/** Set the maximum number of characters of this text field. */
	public void setMaxLength(int len){
		maxLength = len;
	}
	
	public boolean isDecimal(){ return !integerOnly; }
	
	private Number parseNumber(String text){
		try{
			if (isDecimal()){
				// A comma counts as the decimal point, so "3,5" parses as 3.5.
				String fixedString = text.replace(',','.');
				BigDecimal decimal = new BigDecimal(fixedString);
				// Negative numbers are treated as unparseable unless allowNegative is set.
				if (!allowNegative && decimal.signum() == -1) return null;
				return decimal;
			} else{
				BigInteger bigInt = new BigInteger(text);
				if (!allowNegative && bigInt.signum() == -1) return null;
				return bigInt;
			}
		} catch (NumberFormatException nfe) {
			// Every parse failure, including empty text, becomes null rather than an exception.
			return null;
		}
	}	
	protected Document createDefaultModel(){
		// JTextField calls this from its own constructor, before this class's field initializers
		// run; the document only stores the reference at that point.
		return new NumberDocument(this);
	}

	// ====================================================================

	private static class NumberVerifier extends InputVerifier {
		private final NumberField owner;
		private NumberVerifier(NumberField owner){
			this.owner = owner;
		}
		public boolean shouldYieldFocus(JComponent input) {
			// Focus stays in the field if the base check refuses or verify fails.
			if (!super.shouldYieldFocus(input)) return false;
			return verify(input);
		}
		public boolean verify(JComponent input) {
			String s = ((NumberField)input).getText();
			// Verifying also refreshes the cached value as a side effect.
			owner.value = owner.parseNumber(s);
			if (owner.value!=null) return true;
			if (owner.allowNull && owner.getText().length()==0) return true;
			return false;
		}
	}
			
	private static class NumberDocument extends PlainDocument{
		private final NumberField owner;
		private NumberDocument(NumberField owner){
			this.owner = owner;
		}
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);
			// After a deletion the value is reparsed and can become null, for example when all
			// text is removed.
			owner.value = owner.parseNumber(getText(0,getLength()));
		}
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException{
			if (str == null)return;
			boolean beepHits = false;
			char[] chars = str.toCharArray();
			StringBuffer buffer = new StringBuffer(chars.length);
			char ch;

			// The whole insertion is refused with a beep if it would pass maxLength: with
			// maxLength 3 and "12" present, pasting "34" is refused.
			if ((chars.length+getLength()) > owner.maxLength){
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			// Each character is copied unchanged, so the buffer equals str.
			for (int count = 0; count< chars.length;count++){

				ch = chars[count];

				buffer.append(ch);

			}
			if (beepHits) Toolkit.getDefaultToolkit().beep();

			super.insertString(offs,buffer.toString(),a);
			// undo the insertion if the text is no longer a valid number
			Number n = owner.parseNumber(getText(0,getLength()));
			// E.g. typing "a" after "12" gives "12a", which fails to parse, so exactly the
			// inserted characters are removed and "12" is reparsed.
			if (n==null) {
				remove(offs, buffer.toString().length());
				n = owner.parseNumber(getText(0,getLength()));
			}
			owner.value = n;
		}
	}

}
