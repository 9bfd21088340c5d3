/*
 * Holds a char buffer and a read position for case-insensitive ASCII matching. setText copies a
 * string into the buffer, sets limit to its length, then calls onTextChanged followed by
 * onScanStart for subclasses to react.
 */
package text.util;

public abstract class TextScanner {
	
	
	protected char text[];
	protected int pos;
	protected int limit;
	
	
	protected TextScanner () {
		
		text = new char[0];
		
	}
	
	
	protected boolean isDigit (char inChar) {
		
		return inChar <= '9' && '0' <= inChar;
		
	}
	
	
	protected void ensureCapacity (int inCapacity) {
		
		int bufferLength = text.length;
		// The old contents are dropped, not copied; setText overwrites from index 0 straight
		// after.
		if (bufferLength < inCapacity)
			text = new char[Math.max (inCapacity, bufferLength * 2)];
		
	}
	
	
	public void setText (String inText) {
		
		if (inText != null) {
			ensureCapacity (inText.length ());
			inText.getChars (0, limit = inText.length (), text, 0);
			onTextChanged (); onScanStart ();
		}
		
	}
	
	
	protected boolean matchAndAdvance (String inString) {
		
		int stringLength = inString.length ();
		char testChar, refChar;
		
		// Fails without moving pos if the string would run past limit; only a full match advances
		// pos past it.
		if (pos + stringLength > limit)
			return false;
		
		for (int i = 0; i < stringLength; i ++) {
			
			testChar = inString.charAt (i);
			refChar = text[pos + i];
			
			if (foldCase (testChar) != foldCase (refChar))
				return false;
			
		}
		
		pos += stringLength; return true;
		
	}
	
	
	protected boolean isWhitespace (char inChar) {
		
		return inChar == '\n' || inChar == '\r' || inChar == '\t' || inChar == ' ';
		
	}
	
	protected char foldCase (char inChar) {
		
		if (inChar >= 'A' && inChar <= 'Z')
			return (char) ((int) inChar + 32);
		return inChar;
		
	}
	
	
	protected abstract void onTextChanged ();
	protected abstract void onScanStart ();

}
