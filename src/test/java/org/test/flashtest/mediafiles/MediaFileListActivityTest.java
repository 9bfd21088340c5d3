package org.test.flashtest.mediafiles;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.search.newsearch.FakeMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import adapters.FileListAdapter;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: photos by category, grouped by folder; a folder opens its photos. */
@RunWith(RobolectricTestRunner.class)
public class MediaFileListActivityTest {

    private static ArrayList<String> waitForNames(RecyclerView rv, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ArrayList<String> names = new ArrayList<String>();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            if (adapter != null && adapter.getItems() != null && adapter.getItems().size() == count) {
                for (Object o : adapter.getItems()) names.add(((FileItem) o).name);
                Collections.sort(names);
                return names;
            }
            Thread.sleep(20);
        }
        return names;
    }

    @Test
    public void photosByFolderThenAFolderOpensItsPhotos() throws Exception {
        FakeMediaStore.install();
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
        for (String p : new String[] { "Camera/a.jpg", "Camera/b.jpg", "Shots/c.png" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
            FakeMediaStore.add(f, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        }

        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaFileListActivity.class)
                .putExtra("media_type", MediaFileListFragment.MediaType.Photo.ordinal());
        MediaFileListActivity activity = Robolectric.buildActivity(MediaFileListActivity.class, i).setup().get();
        RecyclerView rv = activity.findViewById(R.id.fileListRv);

        assertEquals(java.util.Arrays.asList("Camera", "Shots"), waitForNames(rv, 2));

        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        int camera = "Camera".equals(((FileItem) adapter.getItems().get(0)).name) ? 0 : 1;
        rv.findViewHolderForAdapterPosition(camera).itemView.performClick();

        assertEquals(java.util.Arrays.asList("a.jpg", "b.jpg"), waitForNames(rv, 2));
    }
}
