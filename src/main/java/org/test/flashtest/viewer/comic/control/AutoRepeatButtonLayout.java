package org.test.flashtest.viewer.comic.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout class which allows you to make a button automatically repeat when held down
 */
public class AutoRepeatButtonLayout extends LinearLayout {
    private long firstDelay = 1000; // how long to wait before sending 2nd,3rd... event
    private long repeatDelay = 1000; // how long to wait for repeat events
    private boolean active = false; //if we're counting to generate new events
    private Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                // A disabled view ends the chain without reposting, so repeating resumes only on
                // the next press.
                if (!isEnabled()) {
                    active=false;
                };

                if (!active) {
                    return;
                };

                // Clear any pending copy first so only one repeat chain is ever queued and clicks
                // never come faster than repeatDelay.
                removeCallbacks(repeatRunnable);
                performClick();
                postDelayed(repeatRunnable, repeatDelay);
            }
        };

    private void setupTouchListener() {
        this.active = true; // defaults to auto generating events

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        active = true; //start generating events

                        // A new press restarts the timing: one click now, the next after
                        // firstDelay.
                        removeCallbacks(repeatRunnable);
                        performClick();
                        postDelayed(repeatRunnable, firstDelay);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        removeCallbacks(repeatRunnable);
                        break;
                }

                // Consuming every event keeps ACTION_UP arriving after ACTION_DOWN; all clicks
                // come from performClick here.
                return(true);
            }
        });
    }

    /**
     * Default ctor to simplify init
     * @param context default param same as regular ctor
     */
    public AutoRepeatButtonLayout(Context context) {
        super(context);

        setupTouchListener();
    }

    /**
     * Default ctor to simplify init
     * @param context default param same as regular ctor
     * @param attrs default param same as regular ctor
     */
    public AutoRepeatButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupTouchListener();
    }

    /**
     * Start generating events. By default, events are generated when the button is created
     */
    public void startRepeat() {
        this.active = true;
    }

    /**
     * Stop generating further repeat events. This can be set at anytime to stop generating events
     */
    public void stopRepeat() {
        // This takes effect at the next scheduled run, and the next ACTION_DOWN sets active again.
        this.active = false;
    }
}
