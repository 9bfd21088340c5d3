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
public class PhotoAlbumTabActivityTest {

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
