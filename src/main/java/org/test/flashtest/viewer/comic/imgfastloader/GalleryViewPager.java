/*
 * A ViewPager for the comic viewer that never intercepts touches from its pages. It survives an
 * IllegalStateException during measure by flagging its ComicPagerAdapter for refresh. It also
 * reports selection of page 0 even when that page is already current.
 */
package org.test.flashtest.viewer.comic.imgfastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.comic.ComicPagerAdapter;

public class GalleryViewPager extends ViewPager {
    static final String TAG = GalleryViewPager.class.getSimpleName();

    /**
     * Kept so setCurrentItem can call it directly; it must be set before a move from page 0 to
     * page 0.
     */
    protected ViewPager.OnPageChangeListener pageChangeListener;

    private ComicPagerAdapter viewerAdapter;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // Only ACTION_UP is passed to the superclass and its result is ignored; returning
                // false leaves every gesture with the child views.
                super.onInterceptTouchEvent(event);
                break;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "onMeasure error", e);
            // Ask the adapter to refresh its views
            if (viewerAdapter != null) {
                viewerAdapter.setNeedsRefresh(true);
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Any adapter other than a ComicPagerAdapter fails this cast with ClassCastException,
        // after super has already installed it.
        viewerAdapter = (ComicPagerAdapter) adapter;
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // ViewPager reports no selection when the item doesn't change, so the 0-to-0 case is
        // detected before the move and reported by hand.
        boolean isFirst = super.getCurrentItem() == 0 && item == 0;

        super.setCurrentItem(item, smoothScroll);

        if (isFirst) {
            pageChangeListener.onPageSelected(0);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        pageChangeListener = listener;
    }
}
