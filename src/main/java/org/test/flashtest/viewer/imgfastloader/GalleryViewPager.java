/*
 * Extends the pager so that a page listener hears about every setCurrentItem call, even one that
 * leaves the page unchanged, and so that an IllegalArgumentException during touch interception is
 * logged rather than thrown. The listener has to be stored through setOnPageChangeListener, which
 * both registers it with the superclass and keeps the copy used for the direct calls.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.imageviewer.ImageLoaderProvider;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.LogUtil;

public class GalleryViewPager extends ViewPager {

    /**
     * Copy of the listener handed to the superclass, kept so setCurrentItem can call
     * onPageSelected itself; it is null until setOnPageChangeListener stores it.
     */
    protected OnPageChangeListener pageChangeListener;
    private WeakReference<ImageLoaderProvider> containerRef;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnPageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the superclass throws IllegalArgumentException, the error is logged and false is
        // returned, so the pager does not take over the gesture and the touch stays with the child
        // views.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(e);
        }
        return false;
    }

    public void setContainer(ImageLoaderProvider container) {
        this.containerRef = new WeakReference<ImageLoaderProvider>(container);
    }

    @Override
    public void setCurrentItem(int item) {
        // The superclass reports a page change itself, so the listener is called here only when
        // the page did not change; it hears of every call once. setOnPageChangeListener must be
        // called before this, because pageChangeListener is used without a null check.
        int previousItem = getCurrentItem();
        super.setCurrentItem(item);
        boolean needsManualUpdate = getCurrentItem() == previousItem;
        if (needsManualUpdate) {
            pageChangeListener.onPageSelected(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Same rule as the one-argument form: the listener is called directly only when the
        // current item is still the previous one after the superclass call.
        int previousItem = getCurrentItem();
        super.setCurrentItem(item, smoothScroll);
        boolean needsManualUpdate = getCurrentItem() == previousItem;
        if (needsManualUpdate) {
            pageChangeListener.onPageSelected(item);
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        pageChangeListener = listener;
    }

}
