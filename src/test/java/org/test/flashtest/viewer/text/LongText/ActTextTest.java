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
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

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
        long end = System.currentTimeMillis() + 30000;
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

    /** A large file opens at the line the search hit asks for ("lno"), in the given encoding. */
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

    /** Search finds the next line holding the text and goes there. */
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
        long end = System.currentTimeMillis() + 30000;
        while (act.jumpLine == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1100, act.jumpLine);
        assertEquals(1099, act.listView.getLastItemCheckedPosition());
    }

    /** Util converts a source file to the tagged form and the viewer shows it without markers, keywords bold. */
    @Test
    public void codeFileOpensHighlighted() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "A.java");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            w.write("public class A {\n\tint n = 1;\n}\n");
        }
        // the app's start work, queued first, empties the temp folder that the converted file goes to
        java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean();
        org.test.flashtest.ImageViewerApp.getTaskQueue().post(() -> started.set(true));
        waitUntil(started::get);
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        org.test.flashtest.util.Util.startCodeViewer(from, f, "UTF-8", false);
        Intent i = null;
        long end = System.currentTimeMillis() + 30000;
        while (i == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            i = shadowOf(from).getNextStartedActivity();
        }
        assertTrue(i.getBooleanExtra("codefile", false));
        ActText act = open(i);

        assertEquals(3, act.adapter.getCount());
        assertEquals("public class A {", rowText(act, 0));
        assertEquals("    int n = 1;", rowText(act, 1));
        android.text.Spanned row = (android.text.Spanned) act.adapter.getView(0, null, act.listView)
                .<TextView>findViewById(org.dalvero.zipperplus7v2.R.id.text).getText();
        assertEquals(1, row.getSpans(0, 6, android.text.style.StyleSpan.class).length);
        assertTrue(act.getTitle().toString().endsWith("A.java"));
    }
}
