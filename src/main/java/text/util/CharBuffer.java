/*
 * A growable char array that builds a string one character at a time and caches the String result
 * between edits.
 */
package text.util;

public class CharBuffer {
	
	
	protected char[] buffer;
	protected int count;
	
	protected String cachedString;


	public CharBuffer () {
		
		this (16);
		
	}
	
	
	public void append (char inChar) {
		
		ensureCapacity (count + 1);
		buffer[count ++] = inChar;
		cachedString = null;
		
	}
	
	public void reset () {
		
		// Keeps the allocated array, so later appends reuse it.
		cachedString = null; count = 0;
		
	}
	
	
	protected void ensureCapacity (int inMinCapacity) {
		
		int bufferLength = buffer.length;
		char[] newBuffer; int newCapacity;
		
		if (bufferLength < inMinCapacity) {
			// Grows to at least double: a full 16-char buffer needing one more gives max(17, 32) =
			// 32, while a zero-length buffer grows to exactly what is asked.
			newCapacity = Math.max (inMinCapacity, bufferLength * 2);
			newBuffer = new char[newCapacity];
			System.arraycopy (buffer, 0, newBuffer, 0, count);
			buffer = newBuffer;
		}
		
	}
	
	public int length () {
		
		return count;
		
	}
	
	/**
	 * Returns null rather than an empty string when nothing was appended. The built string is
	 * cached until the next append() or reset().
	 */
	public String toString () {
		
		if (count <= 0) return null;
		String outStr = cachedString;
		if (outStr != null) return outStr;
		return cachedString = new String (buffer, 0, count);
		
	}

	
	public CharBuffer (int inInitialCapacity) {
		
		buffer = new char[inInitialCapacity];
		
	}

}
