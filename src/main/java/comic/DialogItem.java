package comic;

/** A row of a chooser dialog: its text and the icon shown before it. */
public class DialogItem {
    public final String text;
    public final int iconResId;

    public DialogItem(String text, int iconResId) {
        this.text = text;
        this.iconResId = iconResId;
    }

    @Override
    public String toString() {
        return text;
    }
}
