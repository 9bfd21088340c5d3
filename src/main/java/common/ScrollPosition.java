package common;

/**
 * A list's scroll spot kept on a stack while the user goes into a folder: the first visible
 * position and the pixel offset of its top, plus the section (or item) that was entered.
 */
public class ScrollPosition {
    public int position;
    public int offset;
    public int section;

    public ScrollPosition(int position, int offset) {
        this.position = position;
        this.offset = offset;
    }

    public ScrollPosition(int position, int offset, int section) {
        this(position, offset);
        this.section = section;
    }
}
