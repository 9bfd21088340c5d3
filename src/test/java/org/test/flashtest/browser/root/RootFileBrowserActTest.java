package org.test.flashtest.browser.root;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import rootfile.GridItem;

/** Issue 13, job 1: the root explorer lists a folder through the root shell ("su"). */
@RunWith(RobolectricTestRunner.class)
public class RootFileBrowserActTest {

    @Test
    public void browsesAFolderAsRoot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        File dir = Files.createTempDirectory("root browse").toFile();
        new File(dir, "sub").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write(new byte[10]);
        }

        RootFileBrowserAct act = Robolectric.buildActivity(RootFileBrowserAct.class).setup().get();
        // as the explorer's group opens a path in it
        act.navigateFromGroup(dir.getPath(), false);

        Map<String, GridItem> byName = new HashMap<>();
        for (int i = 0; i < 200 && !(byName.containsKey("sub") && byName.containsKey("a.txt")); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            ListAdapter adapter = ((ListView) act.findViewById(R.id.list)).getAdapter();
            byName.clear();
            for (int n = 0; adapter != null && n < adapter.getCount(); n++) {
                GridItem item = (GridItem) adapter.getItem(n);
                byName.put(item.name, item);
            }
        }
        assertTrue(byName.keySet().toString(), byName.get("sub").isDirectory);
        assertTrue(byName.keySet().toString(), !byName.get("a.txt").isDirectory);
    }
}
