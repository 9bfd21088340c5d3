package fc.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two text files side by side: equal lines pair up, a changed line shows both versions. */
@RunWith(RobolectricTestRunner.class)
public class TextFileDiffActTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    @Test
    public void changedLineShowsBothSides() throws Exception {
        File left = write("l.txt", "a\nb\nc\n");
        File right = write("r.txt", "a\nB\nc\n");
        Intent i = new Intent().putExtra("left_path", left.getAbsolutePath()).putExtra("right_path", right.getAbsolutePath());
        TextFileDiffAct act = Robolectric.buildActivity(TextFileDiffAct.class, i).setup().get();
        ListView list = (ListView) act.findViewById(R.id.list);
        for (int n = 0; n < 250 && list.getAdapter() == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(list.getAdapter());
        boolean found = false;
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            TextFileDiffAct.DiffLine line = (TextFileDiffAct.DiffLine) list.getAdapter().getItem(k);
            if ("b".equals(line.left.toString())) {
                assertEquals("B", line.right.toString());
                found = true;
            }
        }
        assertTrue(found);
    }
}
