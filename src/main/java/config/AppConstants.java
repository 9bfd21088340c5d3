package config;

import app.filedata.FileTypes;

/**
 * Constants the screens start their fields with. The market flag and the highlight colour live
 * in app.filedata.FileTypes; HIGHLIGHT_COLOR is that colour. The modes, colour and scroll start
 * at 0: normal view, default sort, no background, top of the list.
 */
public final class AppConstants {

    public static final int HIGHLIGHT_COLOR = FileTypes.highlightColor;

    public static final int defaultMode = 0;
    public static final int defaultBackgroundColor = 0;
    public static final int INITIAL_SCROLL = 0;
    public static final int VIEW_MODE_NORMAL = 0;
    public static final int DEFAULT_SORT_MODE = 0;

    private AppConstants() {
    }
}
