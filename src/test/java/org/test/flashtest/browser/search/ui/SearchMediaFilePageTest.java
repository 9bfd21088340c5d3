package org.test.flashtest.browser.search.ui;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.browser.SearchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** The media page of the Search tab: usage figures, documents by folder, a folder's documents, name search. */
@RunWith(RobolectricTestRunner.class)
public class SearchMediaFilePageTest {

    private static void waitFor(ListView lv, int count) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (lv.getAdapter().getCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, lv.getAdapter().getCount());
    }

    @Test
    public void documentsTileListsFoldersThenAFoldersDocuments() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String p : new String[] { "Docs/a.pdf", "Docs/b.txt", "Music/s.mp3" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[10]);
            }
        }

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.mediaSearchSelButton).performClick();
        TextView docCount = activity.findViewById(R.id.docFileCntTv);
        long end = System.currentTimeMillis() + 30000;
        while (!"2".equals(docCount.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2", docCount.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.musicFileCntTv)).getText().toString());

        activity.findViewById(R.id.docVg).performClick();
        ListView lv = activity.findViewById(R.id.mediaSearchLv);
        waitFor(lv, 1);
        assertEquals("Docs", ((FileItem) lv.getAdapter().getItem(0)).name);

        lv.performItemClick(null, 0, 0);
        waitFor(lv, 2);
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < 2; i++) names.add(((FileItem) lv.getAdapter().getItem(i)).name);
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.pdf", "b.txt"), names);
    }

    /** A name typed on the media page lists the indexed files that hold it. */
    @Test
    public void typedNameListsTheMatches() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String p : new String[] { "Docs/report.pdf", "Docs/notes.txt", "Old/report_2024.doc" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.mediaSearchSelButton).performClick();
        // the page reads its saved search options on a thread and ignores typing until then
        waitUntil(() -> ReflectionHelpers.<SearchMediaFilePage>getField(activity, "mediaFilePage").searchOptions != null);
        ((EditText) activity.findViewById(R.id.mediaSearchEd)).setText("report");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ListView lv = activity.findViewById(R.id.mediaSearchLv);
        waitFor(lv, 2);
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        for (int i = 0; i < 2; i++) names.add(((FileItem) lv.getAdapter().getItem(i)).name);
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("report.pdf", "report_2024.doc"), names);
    }
}
