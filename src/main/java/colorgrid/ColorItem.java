package colorgrid;

/** One colour of the colour mixer's grid and whether it is picked. */
public class ColorItem {
    public int color;
    public boolean selected;

    public ColorItem(int color) {
        this.color = color;
    }
}
