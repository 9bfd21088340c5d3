package theme;

/** Theme attribute sets read with obtainStyledAttributes. */
public class ThemeAttrs {
    /** Index 0: the background of a gallery's items (thumbnails). */
    public static final int[] Gallery1 = { android.R.attr.galleryItemBackground };
}
