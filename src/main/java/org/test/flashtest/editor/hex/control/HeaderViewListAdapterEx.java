/*
 * Wraps an adapter with fixed header and footer views, as its platform base does, but keeps row
 * errors from reaching the list: getView substitutes an empty TextView and isEnabled answers
 * false. refreshWrappedAdapter lets callers push a data change to a wrapped BaseAdapter.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

public class HeaderViewListAdapterEx extends HeaderViewListAdapter {
    private Context context;

    public HeaderViewListAdapterEx(Context context, ArrayList headerViewInfos,
                                   ArrayList footerViewInfos, ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
        this.context = context;
    }

    public void refreshWrappedAdapter() {
        if (getWrappedAdapter() != null && getWrappedAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getWrappedAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        try {
            // Any exception from the base lookup is logged and replaced by an empty TextView, so
            // the list still gets a row instead of failing.
            view = super.getView(position, convertView, parent);
        } catch (Exception ex) {
            LogUtil.e(ex);
            view = new TextView(context);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        try {
            // Positions at or beyond getCount, and any position whose check throws, are reported
            // as disabled.
            if (position < getCount())
                return super.isEnabled(position);
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
        return false;
    }

}
