/*
 * Iterates an inclusive int progression from start toward end by step, with end assumed reachable
 * from start. Example: (1, 7, 3) yields 1, 4, 7. A range empty for the step's direction starts
 * with more set to false, and after end is returned nextInt throws.
 */
package range;

import java.util.NoSuchElementException;

import na.f0_2;

final public class IntRangeIterator extends f0_2
{
    private final int step;
    private final int end;
    private boolean more;
    private int next;

    public IntRangeIterator(int start, int end, int step)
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
    public int nextInt()
    {
        int temp = this.next;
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
