package org.test.flashtest.browser.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download-folder screen the cloud and FTP browsers ask for a folder
 * (extra_current_folder in, extra_selected_folder back).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSelectFolderActivityTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static int indexOf(ListAdapter adapter, String name) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (name.equals(((FileItem) adapter.getItem(i)).name))
                return i;
        }
        return -1;
    }

    /** A tap on a folder goes in; OK hands that folder back. */
    @Test
    public void goesIntoAFolderAndReturnsIt() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl" + System.nanoTime());
        assertTrue(new File(dir, "music").mkdirs());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadSelectFolderActivity.class)
                .putExtra("extra_current_folder", dir.getAbsolutePath());
        DownloadSelectFolderActivity act = Robolectric.buildActivity(DownloadSelectFolderActivity.class, intent).setup().get();
        ListView list = act.findViewById(R.id.fileListView);
        waitFor(() -> indexOf(list.getAdapter(), "music") >= 0);
        int row = indexOf(list.getAdapter(), "music");
        list.performItemClick(null, row, row);
        waitFor(() -> indexOf(list.getAdapter(), "music") < 0 && indexOf(list.getAdapter(), "..") >= 0);

        act.findViewById(R.id.copyOkBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(new File(dir, "music").getAbsolutePath(), shadowOf(act).getResultIntent().getStringExtra("extra_selected_folder"));
        assertTrue(act.isFinishing());
    }
}
