package org.test.flashtest.webbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A file handed over with VIEW opens in its viewer while the app runs, and in the
 * browser at its folder otherwise. The activity handles the intent 100 ms after its first
 * onResume, so the main looper's clock is moved on as the test waits.
 */
@RunWith(RobolectricTestRunner.class)
public class UnArchiveOpenActivityTest {

    @After
    public void appStopped() {
        StartPageActivity.isActive = false;
    }

    private Intent open(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("hello\n".getBytes("UTF-8"));
        }
        return open(Uri.fromFile(f));
    }

    private Intent open(Uri uri) throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setClass(RuntimeEnvironment.getApplication(), UnArchiveOpenActivity.class);
        UnArchiveOpenActivity act = Robolectric.buildActivity(UnArchiveOpenActivity.class, i).setup().get();
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(act).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void viewIntentOpensTextFileInTextViewer() throws Exception {
        StartPageActivity.isActive = true;
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Intent next = open(f);
        assertEquals(ActText.class.getName(), next.getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), next.getStringExtra("orgfile"));
    }

    @Test
    public void viewIntentOpensBrowserAtFolderWhenAppIsNotRunning() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Intent next = open(f);
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        assertEquals(f.getParent(), next.getStringExtra("startpath"));
        assertEquals("notes.txt", next.getStringExtra("lauchfile"));
    }

    @Test
    public void sharedContentWithNameOver200CharsIsCopiedAndOpened() throws Exception {
        String name = new String(new char[198]).replace('\0', 'n') + ".txt";
        Uri uri = Uri.parse("content://org.test.share/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream("hello\n".getBytes("UTF-8")));
        Intent next = open(uri);
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("lauchfile"));
    }
}
