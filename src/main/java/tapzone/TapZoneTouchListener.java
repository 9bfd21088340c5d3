package tapzone;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * The comic viewer's left and right tap zones: a press turns the page at once, and holding the
 * zone turns it again after firstDelay, then every repeatDelay, as control.AutoRepeatButtonLayout
 * does for a layout. stop() ends a running repeat, start() lets it go on, release() drops it all.
 */
public class TapZoneTouchListener implements View.OnTouchListener {
    private final long firstDelay = 1000;
    private final long repeatDelay = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View.OnClickListener action;
    private View pressedView;
    private boolean active = true;

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!active || action == null || pressedView == null) return;
            handler.removeCallbacks(repeatRunnable);
            action.onClick(pressedView);
            handler.postDelayed(repeatRunnable, repeatDelay);
        }
    };

    public TapZoneTouchListener(View.OnClickListener action) {
        this.action = action;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (action == null) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                active = true;
                pressedView = v;
                handler.removeCallbacks(repeatRunnable);
                action.onClick(v);
                handler.postDelayed(repeatRunnable, firstDelay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handler.removeCallbacks(repeatRunnable);
                pressedView = null;
                break;
        }
        return true;
    }

    public void start() {
        active = true;
        if (action != null && pressedView != null) {
            handler.removeCallbacks(repeatRunnable);
            handler.postDelayed(repeatRunnable, repeatDelay);
        }
    }

    public void stop() {
        active = false;
        handler.removeCallbacks(repeatRunnable);
    }

    public void release() {
        stop();
        pressedView = null;
        action = null;
    }
}
