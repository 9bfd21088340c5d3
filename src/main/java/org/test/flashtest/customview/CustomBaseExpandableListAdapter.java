/*
 * Base adapter for expandable lists whose notifyDataSetChanged logs and swallows an
 * IndexOutOfBoundsException thrown during the change notification instead of letting it propagate.
 */
package org.test.flashtest.customview;

import android.widget.BaseExpandableListAdapter;

import org.test.flashtest.util.LogUtil;

public abstract class CustomBaseExpandableListAdapter extends BaseExpandableListAdapter {

    @Override
    public void notifyDataSetChanged() {
        try {
            super.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            // log and ignore inconsistent adapter state
            LogUtil.e(e);
        }
    }
}
