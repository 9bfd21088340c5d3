package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pelmelix.customview.AutoResizeTextView;

import org.test.flashtest.customview.SlidingTabStrip;
import org.test.flashtest.util.ScreenUtil;

/**
 * Horizontally scrolling row of text tabs held in a SlidingTabStrip. The selection is tracked here
 * by index and mirrored into each child's selected state and typeface.
 */
public class ResizeImgSlidingTabLayout extends HorizontalScrollView {

    private final SlidingTabStrip tabStrip;

    private int titleOffset;

    private boolean distributeEvenly;

    /**
     * Keys are always the positions 0..n-1 written by setTabTitles. Each tab's view tag uses the
     * loop index, which matches its key only because of this.
     */
    private SparseArray tabTitles = new SparseArray();

    private int selectedTab = 0;

    private OnTabSelectedListener tabSelectedListener;

    /**
     * Sets the tab titles in position order, where index 0 is first, and the listener for tab clicks.
     *
     * @param items titles of the tabs
     * @param listener called when a tab is clicked
     */
    public void setTabTitles(String[] items, OnTabSelectedListener listener) {

        // Old tab views are removed first because populateTabStrip only adds views. Without this,
        // a second call would append tabs rather than replace them.
        this.tabStrip.removeAllViews();

        this.tabTitles.clear();
        this.tabSelectedListener = listener;
        for (int i = 0; i < items.length; i++) {
            this.tabTitles.put(i, items[i]);
        }
        populateTabStrip();
    }

    /**
     * Sets the color used for the selected indicator in the tab layout.
     *
     * @param colors array of color values for selected tabs.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the current selection state for the indicator in the tab layout.
     *
     * @param position the tab position indicator should be set to
     */
    public void setSelectedTab(int position) {
        // Any position is stored, even one past the last tab. In that case no child matches, so
        // every tab is shown unselected.
        selectedTab = position;
        tabStrip.setSelectionState(position, 0f);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(position == i);
            if (tabStrip.getChildAt(i) instanceof TextView) {
                if (position == i) {
                    ((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.BOLD);
                } else {
                    ((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
                }
            }
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Set the alignment method for the tabs.
     * If <code>true</code> each item will be given equal horizontal space.
     *
     * @param distributeEvenly whether to distribute items.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public ResizeImgSlidingTabLayout(Context context) {
        this(context, null);
    }

    public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // Gap of 24 dp, converted to pixels, left visible before a selected tab when scrolling.
        titleOffset = (int) ScreenUtil.convertDpToPixel(context, 24);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.tabTitles != null) {
            // Reapplies the scroll for the stored selection. scrollToTab does nothing while the
            // strip has no children.
            scrollToTab(selectedTab, 0);
        }
    }

    /**
     * Scrolls so the tab's left edge sits titleOffset pixels from the left of the viewport. The
     * first tab at offset 0 goes to 0 instead. For example, a tab at left 300 with titleOffset 48
     * gives scrollX 252. An empty strip or an out-of-range index is ignored.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // Not the first tab: keep the title offset visible on the left
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Creates one tab view per title, prepares the click callbacks and applies
     * layout rules and the selection state.
     */
    private void populateTabStrip() {
        for (int i = 0; i < this.tabTitles.size(); i++) {
            final int key = this.tabTitles.keyAt(i);
            String title = (String) this.tabTitles.get(key);
            TextView textView = createTabView(getContext());
            // distributeEvenly is read only here, so it must be set before setTabTitles. A width
            // of 0 with weight 1 makes the LinearLayout share the width equally. The cast requires
            // createTabView to return a view with LinearLayout.LayoutParams.
            if (this.distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            // The click handler reads the position back from this tag.
            textView.setTag(i);
            textView.setText(title);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With no listener set, clicks are ignored and the selection does not change.
                    if (tabSelectedListener != null) {

                        Object tabPosition = view.getTag();
                        if (tabPosition != null && tabPosition instanceof Integer) {

                            // The selection is updated before the listener runs, so
                            // getSelectedTab() already returns the clicked position inside the
                            // callback.
                            setSelectedTab((int) tabPosition);

                            tabSelectedListener.onTabSelected((int) tabPosition);
                        }
                    }
                }

            });

            tabStrip.addView(textView);
            if (i == selectedTab) {
                textView.setSelected(true);
                textView.setTypeface(null, Typeface.BOLD);
            } else {
                textView.setSelected(false);
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }
        // selectedTab survives repopulation, so new titles keep the old index. If that index
        // exceeds the new count, nothing is selected and no scroll happens.
        this.tabStrip.setSelectionState(selectedTab, 0f);
        scrollToTab(selectedTab, 0);
    }

    /**
     * Creates the view used for a single tab title.
     *
     * @param context context for the new view
     * @return TextView instance
     */
    protected TextView createTabView(Context context) {
        // Overrides must keep LinearLayout.LayoutParams on the returned view, since
        // populateTabStrip casts to that type.
        AutoResizeTextView textView = new AutoResizeTextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int tabPadding = (int) ScreenUtil.convertDpToPixel(context, 5);
        textView.setPadding(tabPadding, 0, tabPadding, 0);
        textView.setSingleLine();

        // Make our title views selectable
        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, resourceId holds the theme's drawable for press feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        return textView;
    }

    public interface OnTabSelectedListener {
        /**
         * Called after a tab was clicked and selected.
         *
         * @param tabPosition integer containing the tab position that was selected.
         */
        void onTabSelected(int tabPosition);
    }
}
