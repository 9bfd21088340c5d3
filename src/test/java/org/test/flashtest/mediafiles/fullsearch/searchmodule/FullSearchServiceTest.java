package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.filelist4.SearchResult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The full-text search screen's request, run by FullSearchService in the background. */
@RunWith(RobolectricTestRunner.class)
public class FullSearchServiceTest {

    @Test
    public void textSearchFindsMatchingLines() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "textsearch");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("alpha\nbeta needle\ngamma\n".getBytes("UTF-8"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b.txt"))) {
            out.write("nothing here\n".getBytes("UTF-8"));
        }
        ArrayList<String> exts = new ArrayList<String>();
        exts.add("txt");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FullSearchService.class);
        i.setAction(FullSearchService.Command.TEXT_SEARCH.getValue());
        i.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), "needle");
        i.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), dir.getAbsolutePath());
        i.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), false);
        i.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
        i.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), false);
        i.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), exts);
        i.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey(), "UTF-8");
        RuntimeEnvironment.getApplication().startService(i);
        shadowOf(Looper.getMainLooper()).idle();

        long end = System.currentTimeMillis() + 30000;
        while (FullSearchService.getActiveWork() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, FullSearchService.textResults.size());
        SearchResult r = (SearchResult) FullSearchService.textResults.get(0);
        assertEquals("a.txt", r.file.getName());
        assertEquals(2, r.index);
    }
}
