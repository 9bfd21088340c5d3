package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.test.flashtest.editor.hex.control.HeaderViewListAdapterEx;

/**
 * ListView that keeps its own header and footer lists and always wraps its adapter in a
 * HeaderViewListAdapterEx, so one failing row cannot break the list and the wrapped adapter can
 * be refreshed.
 */
public class MyHeaderListView extends ListView {
    private final ArrayList<FixedViewInfo> headerViews = new ArrayList<>();
    private final ArrayList<FixedViewInfo> footerViews = new ArrayList<>();

    public MyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        headerViews.add(info);
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        footerViews.add(info);
    }

    @Override
    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    @Override
    public int getFooterViewsCount() {
        return footerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        super.setAdapter(new HeaderViewListAdapterEx(getContext(), headerViews, footerViews, adapter));
    }
}
