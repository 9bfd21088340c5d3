/*
 * Keeps one checked row in its own field instead of the list's choice state. setItemChecked
 * records or clears that position, isItemChecked compares against it, and each change asks the
 * attached TextListAdapter to redraw its rows.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

public class ActTextListView extends SwipeEffectListView {
    /**
     * -1 means no row is checked; setAdapter resets it to this value.
     */
    private int checkedPosition = -1;

    public ActTextListView(Context context) {
        super(context);
    }
    private WeakReference adapterRef;

    public ActTextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActTextListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getLastItemCheckedPosition() {
        return checkedPosition;
    }

    @Override
    public boolean isItemChecked(int position) {
        return checkedPosition == position;
    }

    public void setAdapter(TextListAdapter adapter) {
        super.setAdapter(adapter);
        adapterRef = new WeakReference(adapter);
        checkedPosition = -1;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // Checking a row replaces any earlier one. Unchecking clears only the current row, so
        // unchecking row 3 while row 5 is checked keeps 5.
        if (value) {
            checkedPosition = position;
        } else {
            if (position == checkedPosition) {
                checkedPosition = -1;
            }
        }
        // Redraws even when nothing changed, and skips if no adapter was set or the reference has
        // been cleared.
        if (adapterRef != null && adapterRef.get() != null) {
            ((TextListAdapter) adapterRef.get()).notifyDataSetChanged();
        }
    }
}
