package org.test.flashtest.browser.search.newsearch;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.filesearch.SearchListener;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab's name search under a folder, as SearchActivity runs it. */
@RunWith(RobolectricTestRunner.class)
public class FastLocalFileSearchTaskTest {

    private static List<String> search(File root, String keyword, FileSearcher.MatchMode mode) throws Exception {
        SearchOptions options = new SearchOptions(keyword, false, -1, false, root, true, mode,
                FileSearcher.SortOrder.NAME_ASC, true, true, 0, 0);
        final ArrayList<String> names = new ArrayList<String>();
        final boolean[] done = { false };
        FastLocalFileSearchTask task = new FastLocalFileSearchTask(-1, options, new SearchListener() {
            public void onCount(int foundCount) { }
            public void onMatch(int foundCount, SearchOptions foundFile) { }
            public void onFinished(ArrayList result) {
                for (Object o : result) names.add(((FileItem) o).file.getName());
                done[0] = true;
            }
        });
        task.startTask();
        long end = System.currentTimeMillis() + 30000;
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void findsNamesUnderFolderByMatchMode() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "searchroot");
        File sub = new File(root, "docs");
        sub.mkdirs();
        for (String n : new String[] { "report.txt", "old_report.doc", "photo.jpg" }) {
            new File(sub, n).createNewFile();
        }
        new File(root, "report_2024.pdf").createNewFile();

        assertEquals(java.util.Arrays.asList("old_report.doc", "report.txt", "report_2024.pdf"),
                search(root, "report", FileSearcher.MatchMode.CONTAINS));
        assertEquals(java.util.Arrays.asList("report.txt", "report_2024.pdf"),
                search(root, "report", FileSearcher.MatchMode.BEGIN));
        assertEquals(java.util.Arrays.asList("photo.jpg"),
                search(root, ".jpg", FileSearcher.MatchMode.END));
    }
}
