package belviren;

import android.content.Context;
import android.content.Intent;

/**
 * The app's "open with / send to" chooser, written from Util's calls (the tree lacks it):
 * newChooserIntent wraps the intent to open in the chooser that lists the apps which take it.
 */
public class ChooserActivityEx {

    public static Intent newChooserIntent(Context context, Intent target, CharSequence title) {
        Intent chooser = Intent.createChooser(target, title);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }
}
