/*
 * Detaches a view's drawables from the view so they no longer call back into it, and clears its
 * background and, for an ImageView, its image.
 */
package app.image;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewUtil {
    public static void recycleView(View v, boolean recursive) {
        Drawable d;
        if (v == null) {
            return;
        }
        // The recursive flag only clears six listeners on this view, and child views are not
        // visited. Each setter has its own try so one failure does not skip the rest.
        if (recursive) {
            try {
                v.setOnClickListener(null);
            } catch (Throwable th) {
            }
            try {
                v.setOnCreateContextMenuListener(null);
            } catch (Throwable th2) {
            }
            try {
                v.setOnFocusChangeListener(null);
            } catch (Throwable th3) {
            }
            try {
                v.setOnKeyListener(null);
            } catch (Throwable th4) {
            }
            try {
                v.setOnLongClickListener(null);
            } catch (Throwable th5) {
            }
            try {
                v.setOnTouchListener(null);
            } catch (Throwable th6) {
            }
        }
        // setCallback(null) stops the drawable from holding the view through its invalidation
        // callback.
        d = v.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        // An ImageView loses both its image and its background. Any other view loses only its
        // background.
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            d = iv.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            iv.setImageDrawable(null);
            iv.setBackgroundDrawable(null);
        } else {
            v.setBackgroundDrawable(null);
        }
    }
}
