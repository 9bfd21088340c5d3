package search;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.mediafiles.MediaFileListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import adapters.FileListAdapter;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The file search screen in the media category list finds names in the media index. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchFragmentTest {

    @Test
    public void typedNameListsTheIndexedMatches() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String p : new String[] { "Docs/report.pdf", "Docs/notes.txt", "Old/report_2024.doc" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }

        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaFileListActivity.class)
                .putExtra("go_search_page", true);
        MediaFileListActivity activity = Robolectric.buildActivity(MediaFileListActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setQuery("report", true);

        RecyclerView rv = activity.findViewById(R.id.fileListRv);
        ArrayList<String> names = new ArrayList<String>();
        long end = System.currentTimeMillis() + 30000;
        while (names.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            if (adapter.getItems() != null) {
                for (Object o : adapter.getItems()) names.add(((FileItem) o).name);
            }
        }
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("report.pdf", "report_2024.doc"), names);
    }
}
