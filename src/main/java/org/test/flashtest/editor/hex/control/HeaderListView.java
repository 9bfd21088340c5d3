/*
 * A list view that keeps its own header and footer lists and hands them, together with whatever
 * adapter is set, to HeaderViewListAdapterEx. Both constructors add a blank 90 dp footer, and
 * addFixedFooter inserts later footers ahead of it so that it stays at the bottom. The overridden
 * count methods report the sizes of these own lists.
 */
package org.test.flashtest.editor.hex.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import org.test.flashtest.util.ScreenUtil;

public class HeaderListView extends ObservableListView {
    private final String logTag = "HeaderListView";
    private ArrayList headerViews = new ArrayList();
    private ArrayList footerViews = new ArrayList();

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFooter(context);
    }

    private void initFooter(Context context) {
        // Converts 90 dp to pixels for the current screen, so the spacer has the same physical
        // height on any density.
        int footerHeight = (int) ScreenUtil.convertDpToPixel(context, 90);
        View view = new View(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
        view.setLayoutParams(params);
        addFixedFooter(view);
    }

    @Override
    public int getFooterViewsCount() {
        return footerViews.size();
    }

    @Override
    public int getHeaderViewsCount() {
        return headerViews.size();
    }

    public void addFixedFooter(View view) {
        FixedViewInfo info = new FixedViewInfo();
        info.view = view;
        info.data = null;
        info.isSelectable = false;
        // Keeps the first footer, the spacer from initFooter, in last place. With one entry the
        // new view goes to index 0, otherwise just before the last entry, so adding A and then B
        // gives [A, B, spacer].
        if (footerViews.size() == 0) {
            footerViews.add(info);
        } else if (footerViews.size() == 1) {
            footerViews.add(0, info);
        } else {
            footerViews.add(footerViews.size() - 1, info);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        HeaderViewListAdapterEx adapterEx = new HeaderViewListAdapterEx(getContext(), headerViews, footerViews, adapter);
        super.setAdapter(adapterEx);
    }

}
