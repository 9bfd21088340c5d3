package org.dalvero.zipperplus.photocalendar;

import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;

/** The photo calendar opens with its album, month and calendar tabs. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTabActivityTest {
    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    @Test
    public void showsAlbumMonthAndCalendarTabs() {
        PhotoAlbumTabActivity activity = Robolectric.buildActivity(PhotoAlbumTabActivity.class).setup().get();
        TabHost tabs = activity.getTabHost();
        assertEquals(3, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(2);
        assertEquals(ShowCalendarActivity.class, activity.getCurrentActivity().getClass());
    }
}
