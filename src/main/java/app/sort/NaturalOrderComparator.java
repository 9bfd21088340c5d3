/*
 * Orders entries by name so that embedded numbers compare by value, putting file2 before file10.
 * compareNatural walks both names run by run: digit runs are compared numerically after skipping
 * leading zeros, and other runs go through the default locale's Collator. reversed swaps the two
 * names before comparing.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

import java.text.Collator;

public class NaturalOrderComparator extends ReversibleComparator {

	/**
	 * Created once per comparator for the default locale; compareNames always passes it, so
	 * non-digit runs use the Collator branch.
	 */
	private Collator collator;
	
	public NaturalOrderComparator(boolean reversed) {
		super(reversed);
		initCollator();
	}
	
	private void initCollator() {
        collator = Collator.getInstance();
	}

	/**
	 * Returns negative, zero or positive values, not just -1 or 1, because Collator results and
	 * character differences are passed through; caseSensitive matters only in the branch taken
	 * when collator is null.
	 */
	private static int compareNatural(String s1, String s2, boolean caseSensitive, Collator collator) {
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();
       	char thisChar = 0, thatChar = 0;

        while (thisMarker != s1Length || thatMarker != s2Length) {
            if (thisMarker == s1Length) {
                // This is a prefix of that and thus less
                return -1;
            }
            if (thatMarker == s2Length) {
                // That is a prefix of this and thus this is more
                return 1;
            }

            thisChar = s1.charAt(thisMarker);
            thatChar = s2.charAt(thatMarker);

            boolean s1Digit = Character.isDigit(thisChar);
            boolean s2Digit = Character.isDigit(thatChar);
            
            if (s1Digit && s2Digit) {
            	int leadingZeros1 = 0;
            	int leadingZeros2 = 0;
            	
                // Skips leading zeros and counts them; for a number made only of zeros, the marker
                // ends on the first character after it, or at the end of the string.
                while (thisChar == '0') {
                    leadingZeros1++;
                    if (++thisMarker == s1Length) {
                        break;
                    }
                    thisChar = s1.charAt(thisMarker);
                }
                while (thatChar == '0') {
                    leadingZeros2++;
                    if (++thatMarker == s2Length) {
                        break;
                    }
                    thatChar = s2.charAt(thatMarker);
                }

                // true when no digit follows the leading zeros
                s1Digit = (thisMarker != s1Length && Character.isDigit(thisChar)) ? false : true;
                s2Digit = (thatMarker != s2Length && Character.isDigit(thatChar)) ? false : true;

                // If both numbers were all zeros they are equal, and the loop goes on after them;
                // if only one was, it is the smaller value, so "a0" sorts before "a5".
                if (s1Digit && s2Digit) {
                    continue;
                } else if (s1Digit) {
                    return -1;
                } else if (s2Digit) {
                    return 1;
                }
                // both numbers go on: the first differing digit decides, unless one number is longer
                int result = 0;
                while (true) {
                    if (result == 0) {
                    	result = (int)thisChar - (int)thatChar;
                    }
                    thisMarker++;
                    thatMarker++;
                    if (thisMarker == s1Length && thatMarker == s2Length) {
                        // Both names end here with equal digits, so fewer leading zeros sort
                        // first: "a7" against "a007" gives 0 - 2 = -2.
                        return result == 0 ? leadingZeros1 - leadingZeros2 : result;
                    } else if (thisMarker == s1Length) {
                        // Tracing "file2" against "file10": '2' - '1' sets result to 1, then s1
                        // ends while s2 still has the digit '0', so -1 is returned and file2 sorts
                        // first.
                        if (result == 0)
                            return -1;
                        // If that s2 goes on with digits it is the larger number
                        return Character.isDigit(s2.charAt(thatMarker)) ? -1 : result;
                    } else if (thatMarker == s2Length) {
                        if (result == 0)
                            return 1;
                        // If this s1 goes on with digits it is the larger number
                        return Character.isDigit(s1.charAt(thisMarker)) ? 1 : result;
                    }
                    thisChar = s1.charAt(thisMarker);
                    thatChar = s2.charAt(thatMarker);

                    s1Digit = Character.isDigit(thisChar);
                    s2Digit = Character.isDigit(thatChar);
                    // When only one number has another digit, it is the longer number and so the
                    // larger value, whatever result holds.
                    if (s1Digit && s2Digit) {
                        continue;
                    } else if (s1Digit) {
                        return 1;
                    } else if (s2Digit) {
                        return -1;
                    } else {
                        // Both numbers ended at non-digits, so the first differing digit decides.
                        // If every digit matched, the code breaks back to the outer loop at these
                        // characters, and the leading-zero counts are not used.
                        if (result != 0)
                            return result;
                        
                        break;
                    }
                }
            } else if (collator != null) {
                // At least one side is not a digit, so each side takes the run from its current
                // character up to its next digit; a digit facing text is compared as part of a
                // text run, such as "5a" against "b".
                int thisMarkerStart = thisMarker;
                int thatMarkerStart = thatMarker;

                while (++thisMarker < s1Length && !Character.isDigit(s1.charAt(thisMarker))) {
                }
                while (++thatMarker < s2Length && !Character.isDigit(s2.charAt(thatMarker))) {
                }

                String subs1 = s1.substring(thisMarkerStart, thisMarker);
                String subs2 = s2.substring(thatMarkerStart, thatMarker);
                // Equal runs fall through, and the outer loop resumes with both markers at the
                // next digit or at the end.
                int result = collator.compare(subs1, subs2);
                if (result != 0) {
                    return result;
                }
            } else {
                // Fallback used without a collator: compares character by character until either
                // side reaches a digit.
                do {
                    if (thisChar != thatChar) {
                        if (caseSensitive) {
                        	return (int)thisChar - (int)thatChar;
                        } else {
                            // Ignoring case, characters that are equal in upper or lower case
                            // count as equal; otherwise their lower-case values are subtracted.
                            char thisCharUC = Character.toUpperCase(thisChar);
                            char thatCharUC = Character.toUpperCase(thatChar);
                            if (thisCharUC != thatCharUC) {
                                thisCharUC = Character.toLowerCase(thisCharUC);
                                thatCharUC = Character.toLowerCase(thatCharUC);
                                if (thisCharUC != thatCharUC) {
                                	return (int)thisCharUC - (int)thatCharUC;
                                }
                            }
                        }
                    }
                    thisMarker++;
                    thatMarker++;
                    if (thisMarker == s1Length && thatMarker == s2Length) {
                        return 0;
                    } else if (thisMarker == s1Length) {
                        // This is a prefix of that and thus less
                        return -1;
                    } else if (thatMarker == s2Length) {
                        // That is a prefix of this and thus this is more
                        return 1;
                    }
                    thisChar = s1.charAt(thisMarker);
                    thatChar = s2.charAt(thatMarker);

                    s1Digit = Character.isDigit(thisChar);
                    s2Digit = Character.isDigit(thatChar);

                } while(!s1Digit && !s2Digit);
            }
        }
        return 0;
    }
	
	/**
	 * Passes false for caseSensitive, which affects only the collator-less branch; reversed swaps
	 * the names to flip the order.
	 */
	public int compareNames(DropboxEntry a, DropboxEntry b) {
		DropboxEntry one;
		DropboxEntry other;
		
		if (reversed) {
			one = b;
			other = a;
		} else {
			one = a;
			other = b;
		}
		int compared = compareNatural(one.name, other.name, false, collator);
		
		return compared;
	}

	@Override
	public int compare(Object o1, Object o2) {
        return compareNames((DropboxEntry) o1, (DropboxEntry) o2);
	}
}
