/*
 * Inclusive int range that hands both bounds unchanged to the Ranges.IntRange constructor.
 */
package app.params;

import util.Ranges;

public class IntRange2 extends Ranges.IntRange {

    public IntRange2(final int fromInclusive, final int toInclusive) {
        super(fromInclusive, toInclusive);
    }

}
