/*
 * Splits a trimmed string on a literal delimiter into a list, then hands the parts out one by one
 * through a cursor. Once the parts run out, nextToken keeps returning an empty string.
 */
package app.notes;

import java.util.ArrayList;

public class DelimitedSplitter {
	private String delimiter;
	private ArrayList parts;
	private int index;
	private String defaultValue;
	
	public DelimitedSplitter(String string, String delimiter) {
		split(string,delimiter);
	}
	private void split(String string, String delimiter) {
		String ss = string.trim();
		defaultValue="";
		this.delimiter=delimiter;
		index=-1;
		parts=new ArrayList();
		// Blank input or an empty delimiter leaves the list empty.
		if (ss.equals("") || delimiter.length()==0) return;
		int delimLength = delimiter.length();
		int n = 0;
		int p = 0;
		while (n != -1) {
			n = ss.indexOf(delimiter,p);
			if (n != -1) {
				if (n == p) {
					parts.add("");
				} else {
					String part = ss.substring(p,n);
					parts.add(part);
				}
			} else {
				// Text after the last delimiter is kept only if it is non-empty, so "a,,b," gives
				// a, an empty part, and b.
				if (ss.length()>p) {
					parts.add(ss.substring(p));
				}
				return;
			}
			p = n + delimLength;
		}
	}
	public boolean hasMoreTokens() {
	    return parts.size() > index + 1 ;
	}
	public boolean hasNext() {
	    return hasMoreTokens() ;
	}
	public String nextToken() {
		return hasMoreTokens() ? (String)parts.get(++index) : defaultValue;
	}	
	public String nextElement() {
	    return nextToken() ;
	}
}
