/*
 * Integer range whose min and max bounds are passed to Ranges.RangeBase.
 */
package params;

import httputil.Ranges;

public class IntRange extends Ranges.RangeBase {
	
	public IntRange(int min, int max) {
		super(min, max);
	}
}
