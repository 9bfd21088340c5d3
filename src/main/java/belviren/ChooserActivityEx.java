package belviren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's "open with / send to" chooser (the tree lacks it; written from Util's calls):
 * ResolverActivityEx over the intent and title that newChooserIntent hands it.
 */
public class ChooserActivityEx extends ResolverActivityEx {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        onCreate(savedInstanceState, (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT),
                intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
    }

    public static Intent newChooserIntent(Context context, Intent target, CharSequence title) {
        Intent chooser = new Intent(context, ChooserActivityEx.class);
        chooser.putExtra(Intent.EXTRA_INTENT, target);
        chooser.putExtra(Intent.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }
}
