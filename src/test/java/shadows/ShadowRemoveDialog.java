package shadows;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's removeDialog only forgets the managed dialog and leaves it showing. On a device Activity.removeDialog
 * dismisses it, then forgets it, so the next showDialog builds a new one. An ActivityGroup's or TabActivity's shadow
 * (ShadowPageResults, ShadowRealTabHost) is not this class, and Robolectric fails their removeDialog with a
 * ClassCastException; no group calls it.
 */
@Implements(Activity.class)
public class ShadowRemoveDialog extends ShadowActivity {
    @Override
    @Implementation
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
