/*
 * Stand-in for the Crouton library (de.keyboardsurfer.android.widget.crouton), which is not on
 * Maven Central: a notice view laid over the top of an activity's content for a few seconds.
 * Only the members the app calls: make, makeText, show, cancelAllCroutons.
 */
package org.test.flashtest.util.cruton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Crouton {
    private static final int DEFAULT_DURATION = 3000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<Crouton> showing = new ArrayList<>();

    private final Activity activity;
    private final View view;
    private final int durationMillis;
    private final Runnable hideRunnable = this::hide;

    private Crouton(Activity activity, View view, int durationMillis) {
        this.activity = activity;
        this.view = view;
        this.durationMillis = durationMillis;
    }

    public static Crouton make(Activity activity, View customView) {
        return new Crouton(activity, customView, DEFAULT_DURATION);
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setBackgroundColor(style.backgroundColor);
        return new Crouton(activity, tv, style.durationMillis);
    }

    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        content.addView(view, lp);
        showing.add(this);
        handler.postDelayed(hideRunnable, durationMillis);
    }

    private void hide() {
        handler.removeCallbacks(hideRunnable);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        showing.remove(this);
    }

    /**
     * Removes every crouton that is showing, in any activity.
     */
    public static void cancelAllCroutons() {
        for (Crouton c : new ArrayList<>(showing)) {
            c.hide();
        }
    }
}
