package org.dalvero.zipperplus.photocalendar;

import android.view.View;

import org.test.flashtest.customview.MyActivity;

/**
 * Base of the photo calendar's tab screens (albums, months, calendar) inside PhotoAlbumTabActivity:
 * the tab host's floating button asks the current tab for its option menu.
 */
public abstract class BasePhotoCalendarActivity extends MyActivity {

  public abstract void showOptionMenu(View anchor);
}
