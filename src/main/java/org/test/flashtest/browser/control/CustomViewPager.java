/*
 * A ViewPager whose swiping can be switched off at runtime. When paging is disabled, both touch
 * entry points return false so gestures pass through. When it is enabled they defer to ViewPager,
 * but any exception is logged and the event is reported as unhandled.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import org.test.flashtest.util.LogUtil;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so the pager swipes normally until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;
    
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else {
        	return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
            	LogUtil.e(e);
            }
        } else {
        	return false;
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
