package touch;

/** The point where a touch went down, kept to measure the swipe when it goes up. */
public class TouchTracker {
    private int x;
    private int y;

    public TouchTracker(int x, int y) {
        set(x, y);
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
