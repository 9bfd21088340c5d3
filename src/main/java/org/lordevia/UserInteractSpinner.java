/*
 * Tracks whether the next selection event follows a touch and forwards selection events to an
 * ItemSelectListener along with that flag. A touch sets the flag and each reported selection
 * clears it.
 */
package org.lordevia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports whether a selection came from a user touch.
 */
public class UserInteractSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {
    private boolean userInteracting;

    public UserInteractSpinner(Context context) {
        super(context);
        // The spinner listens to itself; the ItemSelectListener overload below only stores the
        // outside listener and never replaces this one.
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnItemSelectedListener(this);
    }

    /**
     * Clearing the flag first makes a selection set from code report userInteracting false.
     */
    public void selectItem(int position, boolean animate) {
        userInteracting = false;
        setSelection(position, animate);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onUserItemSelected(parent, view, position, id, userInteracting);
        }
        // Cleared after each report, so only the selection right after a touch is flagged.
        userInteracting = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (listener != null) {
            listener.onNothingSelected(parent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        userInteracting = true;
        return super.onTouchEvent(ev);
    }

    ItemSelectListener listener;

    public void setOnItemSelectedListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public interface ItemSelectListener {
        void onUserItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userInteracting);

        void onNothingSelected(AdapterView<?> parent);
    }
}
