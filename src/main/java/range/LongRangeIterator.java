/*
 * Iterates an inclusive long progression from start toward end by step, with end assumed reachable
 * from start. Example: (10, 0, -5) yields 10, 5, 0. A range empty for the step's direction starts
 * with more set to false, and after end is returned nextLong throws.
 */
package range;

import java.util.NoSuchElementException;

import na.g0_2;

final public class LongRangeIterator extends g0_2
{
    private final long step;
    private final long end;
    private boolean more;
    private long next;

    public LongRangeIterator(long start, long end, long step)
    {
        this.step = step;
        this.end = end;
        more = step > 0 ? start <= end : start >= end;
        next = more ? start : end;
    }

    @Override
    public boolean hasNext()
    {
        return more;
    }

    @Override
    public long nextLong()
    {
        long temp = this.next;
        if (temp == end)
        {
            if (!more)
                throw new NoSuchElementException();
            more = false;
        } else
        {
            this.next = temp + step;
        }
        return temp;
    }
}
