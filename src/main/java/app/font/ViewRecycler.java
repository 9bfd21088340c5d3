/*
 * Detaches a view from its drawables, and from its listeners when recycleListener is true, so the
 * drawables no longer call back into it.
 */
package app.font;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public abstract class ViewRecycler {
  public static void recycleView(View v, boolean recycleListener) {
    // Each setter is tried on its own, so one that throws does not stop the rest.
    if (recycleListener) {
      try {
        v.setOnClickListener(null);
      } catch (Throwable ignore) {
      }
      try {
        v.setOnCreateContextMenuListener(null);
      } catch (Throwable ignore) {
      }
      try {
        v.setOnFocusChangeListener(null);
      } catch (Throwable ignore) {
      }
      try {
        v.setOnKeyListener(null);
      } catch (Throwable ignore) {
      }
      try {
        v.setOnLongClickListener(null);
      } catch (Throwable ignore) {
      }
      try {
        v.setOnTouchListener(null);
      } catch (Throwable ignore) {
      }
    }

    Drawable dw = v.getBackground();
    if (dw != null) {
      // setCallback(null) unlinks the drawable from the view before the view drops it.
      dw.setCallback(null);
    }
    if (v instanceof ImageView) {
      ImageView view = (ImageView) v;
      dw = view.getDrawable();
      if (dw != null) {
        dw.setCallback(null);
      }
      view.setImageDrawable(null);
      view.setBackgroundDrawable(null);
    } else {
      v.setBackgroundDrawable(null);
    }
  }
}
