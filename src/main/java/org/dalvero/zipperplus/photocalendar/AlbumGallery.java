package org.dalvero.zipperplus.photocalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/** The photo strip of the detail screens: a fling moves one photo, left or right. */
public class AlbumGallery extends Gallery {

  public AlbumGallery(Context context) {
    super(context);
  }

  public AlbumGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AlbumGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
    onKeyDown(keyCode, null);
    return true;
  }
}
