package org.test.flashtest.browser.history;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.browser.HistoryActivity;

import java.io.File;
import java.io.FileOutputStream;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10 (issue 4): the History tab's recent media page lists the media that MediaStore reports
 * as added in the last days, when the user switches to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentMediaPageTest {

    /** MediaStore's files table with one row: a picture added just now. */
    public static class OneRecentPicture extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED });
            long now = System.currentTimeMillis() / 1000;
            c.addRow(new Object[] { 7, new File(path).getName(), path, now, now });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void recentMediaPageListsTheNewPicture() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "new.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        OneRecentPicture.path = pic.getAbsolutePath();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OneRecentPicture());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.recentlyFileListSelBtn).performClick();

        long end = System.currentTimeMillis() + 30000;
        MeidaRecentFileListPage page = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            page = ReflectionHelpers.getField(history, "recentFileListPage");
            if (page != null && page.items.size() > 0)
                break;
            Thread.sleep(20);
        }
        assertTrue(page != null && page.items.size() == 1);
        FileItem item = page.items.get(0);
        assertEquals(pic.getAbsolutePath(), item.path);
        assertEquals(1, page.adapter.getCount());
    }
}
