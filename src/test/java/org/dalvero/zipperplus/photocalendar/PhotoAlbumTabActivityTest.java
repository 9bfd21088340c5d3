package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Job 4: the photo calendar opens with its album, month and calendar tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoAlbumTabActivityTest.RealActivityGroup.class, PhotoAlbumTabActivityTest.RealTabActivity.class,
        PhotoAlbumTabActivityTest.RealTabHost.class, PhotoAlbumTabActivityTest.RealTabSpec.class,
        PhotoAlbumTabActivityTest.TabActivities.class})
public class PhotoAlbumTabActivityTest {

    // Robolectric's own TabActivity, ActivityGroup, TabHost and TabSpec shadows hand out a bare TabHost and
    // never start a tab's activity; these empty ones let the platform's code run.
    @Implements(android.app.ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Robolectric cannot launch an activity inside another; each tab's activity is built here. */
    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        private final Map<String, Activity> started = new HashMap<>();
        private Activity current;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws Exception {
            current = started.get(id);
            if (current == null) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                current = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
                started.put(id, current);
            }
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }

    /** The device's media provider with no scan running: the scanner's URI names no volume. */
    public static class IdleScannerMedia extends ContentProvider {
        static ContentProvider media;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(MediaStore.getMediaScannerUri()))
                return new MatrixCursor(new String[] {MediaStore.MEDIA_SCANNER_VOLUME});
            return media.query(uri, projection, selection, args, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return media.delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }
    }

    @Before
    public void idleScanner() {
        IdleScannerMedia.media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(IdleScannerMedia.class, MediaStore.AUTHORITY);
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
