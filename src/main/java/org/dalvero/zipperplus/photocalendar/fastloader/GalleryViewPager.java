/*
 * Extends ViewPager so that an IllegalArgumentException from the base class's touch interception
 * is logged and treated as no interception, and so that requesting page 0 while already on page 0
 * still reaches the listener recorded by setOnPageChangeListener. setContainer holds its argument
 * only through a WeakReference.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.LogUtil;

public class GalleryViewPager extends ViewPager {

  protected OnPageChangeListener pageChangeListener;
  private WeakReference container;

  public GalleryViewPager(Context context) {
    super(context);
  }

  public GalleryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    try {
      return super.onInterceptTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      // provide workaround for IAE - "pointerIndex Out of range" exception
      LogUtil.logException(e);
      // Returning false leaves the gesture with the child, so a bad pointer index only cancels
      // interception for this one event.
      return false;
    }
  }

  public void setContainer(GalleryListener container) {
    this.container = new WeakReference(container);
  }


  /**
   * Selecting page 0 while already on page 0 still notifies the listener with onPageSelected(0).
   */
  @Override
  public void setCurrentItem(int item) {
    // Checked before super.setCurrentItem, because after that call the current item is already the
    // new one.
    boolean force = getCurrentItem() == 0 && item == 0;
    super.setCurrentItem(item);
    if (force) {
      pageChangeListener.onPageSelected(0);
    }
  }

  @Override
  public void setOnPageChangeListener(OnPageChangeListener listener) {
    super.setOnPageChangeListener(listener);
    this.pageChangeListener = listener;
  }
}
