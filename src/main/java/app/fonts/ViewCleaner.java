/*
 * Detaches a view from its listeners and drawables so they no longer reference it. The listener
 * setters run only for a root view, and each is guarded so a failure in one does not stop the
 * rest. Drawable callbacks and backgrounds are cleared for the given view alone, without visiting
 * children.
 */
package app.fonts;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/** Release view drawables. */
public abstract class ViewCleaner {
    public static void clearViewListeners(View v, boolean isRootView) {
        // listeners are only cleared on the root view
        if (isRootView) {
            try { v.setOnClickListener(null); } catch (Throwable t) {/*ignore*/}
            try { v.setOnCreateContextMenuListener(null); } catch (Throwable t) {/*ignore*/}
            try { v.setOnFocusChangeListener(null); } catch (Throwable t) {/*ignore*/}
            try { v.setOnKeyListener(null); } catch (Throwable t) {/*ignore*/}
            try { v.setOnLongClickListener(null); } catch (Throwable t) {/*ignore*/}
            try { v.setOnTouchListener(null); } catch (Throwable t) {/*ignore*/}
        }
        
        // release drawable callbacks
        Drawable d = v.getBackground();
        if (d != null)
            d.setCallback(null);
        // An ImageView also loses its image drawable, whose callback is cleared first.
        if (v instanceof ImageView) {
            ImageView imgV = (ImageView) v;
            d = imgV.getDrawable();
            if (d != null)
                d.setCallback(null);
            imgV.setImageDrawable(null);
            imgV.setBackgroundDrawable(null);
        } else {
            v.setBackgroundDrawable(null);
        }
    }
}
