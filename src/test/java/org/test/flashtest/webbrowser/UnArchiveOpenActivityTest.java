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
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: with the app open, a text file handed over with VIEW opens in the text viewer. */
@RunWith(RobolectricTestRunner.class)
public class UnArchiveOpenActivityTest {

    @After
    public void startPageGone() {
        StartPageActivity.isActive = false;
    }

    @Test
    public void viewIntentOpensTextFileInTextViewer() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("hello\n".getBytes("UTF-8"));
        }
        StartPageActivity.isActive = true; // the start page is running (else the browser opens at the folder)
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        i.setClass(RuntimeEnvironment.getApplication(), UnArchiveOpenActivity.class);
        UnArchiveOpenActivity act = Robolectric.buildActivity(UnArchiveOpenActivity.class, i).setup().get();
        Intent next = null;
        long end = System.currentTimeMillis() + 5000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the screen waits 100 ms
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(act).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ActText.class.getName(), next.getComponent().getClassName());
        assertEquals(f.getAbsolutePath(), next.getStringExtra("orgfile"));
    }
}
