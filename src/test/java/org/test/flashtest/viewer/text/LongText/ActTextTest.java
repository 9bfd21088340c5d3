package org.test.flashtest.viewer.text.LongText;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The text viewer as Util starts it: a file in the intent's data, split into chunks, shown a line a row. */
@RunWith(RobolectricTestRunner.class)
public class ActTextTest {

    private static File writeLines(String name, int count, String prefix, String encoding) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), encoding)) {
            for (int i = 1; i <= count; i++) {
                w.write(prefix + i + "\n");
            }
        }
        return f;
    }

    private static ActText open(Intent i) throws Exception {
        ActText act = Robolectric.buildActivity(ActText.class, i).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!act.loaded.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static String rowText(ActText act, int position) {
        TextView tv = act.adapter.getView(position, null, act.listView).findViewById(org.dalvero.zipperplus7v2.R.id.text);
        return tv.getText().toString();
    }

    /** Job 1: a large file opens at the line the search hit asks for ("lno"), in the given encoding. */
    @Test
    public void opensLargeFileAtRequestedLine() throws Exception {
        File f = writeLines("big.txt", 2500, "줄 ", "EUC-KR");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActText.class);
        i.setData(Uri.fromFile(f));
        i.putExtra("encoding", "EUC-KR");
        i.putExtra("codefile", false);
        i.putExtra("orgfile", f.getAbsolutePath());
        i.putExtra("lno", 1500);
        ActText act = open(i);

        assertEquals(2500, act.adapter.getCount());
        assertEquals(1499, act.listView.getLastItemCheckedPosition());
        assertEquals("줄 1", rowText(act, 0));
        assertEquals("줄 2500", rowText(act, 2499));
    }

    /** Job 1: search finds the next line holding the text and goes there. */
    @Test
    public void searchGoesToNextMatch() throws Exception {
        File f = writeLines("search.txt", 1200, "item ", "UTF-8");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActText.class);
        i.setData(Uri.fromFile(f));
        i.putExtra("orgfile", f.getAbsolutePath());
        ActText act = open(i);

        java.lang.reflect.Field st = ActText.class.getDeclaredField("searchText");
        st.setAccessible(true);
        st.set(act, "item 1100");
        act.searchFrom(0);
        long end = System.currentTimeMillis() + 5000;
        while (act.jumpLine == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1100, act.jumpLine);
        assertEquals(1099, act.listView.getLastItemCheckedPosition());
    }

    /** Job 2: highlighted code (Util's converted file) shows without its tag markers. */
    @Test
    public void codeFileShowsTextWithoutMarkers() throws Exception {
        String m = TextListAdapter.TAG_MARKER;
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.txt");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            w.write(m + "j00public" + m + "a00 class A" + "\n");
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActText.class);
        i.setData(Uri.fromFile(f));
        i.putExtra("encoding", "UTF-8");
        i.putExtra("codefile", true);
        i.putExtra("orgfile", "/sdcard/A.java");
        ActText act = open(i);

        assertEquals(1, act.adapter.getCount());
        assertEquals("public class A", rowText(act, 0));
        assertTrue(act.getTitle().toString().endsWith("A.java"));
    }
}
