package org.test.flashtest.browser.copy;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter of the folder shortcuts (ShortCutItem): each row shows the item's icon and
 * name.
 */
public class ShortCutAdapter extends BaseAdapter {
    protected Context context;
    protected int padding;
    protected boolean horizontal;
    protected boolean lightTheme;
    private ArrayList items = new ArrayList();

    public ShortCutAdapter(Context context) {
        this(context, 3, true);
    }

    public ShortCutAdapter(Context context, int padding, boolean horizontal) {
        this.context = context;
        this.padding = padding;
        this.horizontal = horizontal;
    }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

    public void setItems(java.util.List list) {
        items = new ArrayList(list);
        notifyDataSetChanged();
    }

    public ArrayList getItems() {
        return items;
    }

    public void addItem(ShortCutItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void release() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView);
    }

    private View makeRow(int position, View convertView) {
        TextView tv;
        if (convertView instanceof TextView) {
            tv = (TextView) convertView;
        } else {
            tv = new TextView(context);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding * 2,
                    context.getResources().getDisplayMetrics());
            tv.setPadding(pad, pad, pad, pad);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setCompoundDrawablePadding(pad);
            tv.setSingleLine(true);
        }
        tv.setTextColor(lightTheme ? Color.BLACK : Color.WHITE);
        ShortCutItem item = (ShortCutItem) getItem(position);
        if (item != null) {
            tv.setText(item.name);
            if (horizontal) {
                tv.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
            }
        }
        return tv;
    }
}
