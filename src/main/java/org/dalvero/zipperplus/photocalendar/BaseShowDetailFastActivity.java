/*
 * Gives detail screens an overlay view that can be shown at full opacity and then faded out on a
 * timer. Subclasses assign overlayView; showOverlay reveals it, scheduleAutoHide posts a delayed
 * fade on the app's main handler, and cancelAutoHide drops the pending fade and any running
 * animation.
 */
package org.dalvero.zipperplus.photocalendar;

import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.AnimationUtils;

public class BaseShowDetailFastActivity extends MyAppCompatActivity {

  /**
   * The pattern puts the date, then the AM/PM marker, then a 12-hour clock time.
   */
  protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm");
  protected ViewGroup overlayView;

  protected void showOverlay() {
    if (overlayView.getVisibility() != View.VISIBLE) {
      overlayView.setVisibility(View.VISIBLE);
    }
    if (overlayView.getAlpha() != 1.0f) {
      overlayView.setAlpha(1.0f);
    }
  }

  private Runnable hideOverlayTask;

  // Fades the overlay out after a short delay unless the activity is gone by then.
  protected void scheduleAutoHide() {
    // Removes the earlier runnable before the field is overwritten, so only one fade is ever
    // pending.
    cancelAutoHide();
    hideOverlayTask = new Runnable() {
      @Override
      public void run() {
        if (ActivityUtil.isActivityDestroyed(BaseShowDetailFastActivity.this) == false) {
          AnimationUtils.fadeOutAnimation(overlayView, 100L);
        }
      }
    };
    // The fade starts 2000 ms after scheduling and runs for 100 ms.
    ImageViewerApp.getInstance().mainHandler.postDelayed(hideOverlayTask, 2000L);
  }

  protected void cancelAutoHide() {
    // overlayView may still be unassigned when this runs, so it is null-checked.
    if (overlayView != null) {
      overlayView.clearAnimation();
    }
    if (hideOverlayTask != null) {
      ImageViewerApp.getInstance().mainHandler.removeCallbacks(hideOverlayTask);
    }
  }

} // end of class BaseShowDetailFastActivity
