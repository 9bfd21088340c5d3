package org.test.flashtest.browser.history;

import android.os.Environment;
import android.os.Looper;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.browser.HistoryActivity;

import java.io.File;
import java.io.FileOutputStream;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The History tab's recent media page lists the media that MediaStore reports
 * as added in the last days, when the user switches to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentMediaPageTest {

    @Test
    public void recentMediaPageListsTheNewPicture() throws Exception {
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/new.jpg");
        pic.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[] { 1, 2, 3 });
        }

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
