package org.test.flashtest.webbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A finished browser download handed over with VIEW opens in the file browser, on the file. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserDownloadActivityTest {

    @Test
    public void aDownloadedFileOpensInTheBrowserAtItsFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Download");
        dir.mkdirs();
        File f = new File(dir, "report.zip");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        i.setClass(RuntimeEnvironment.getApplication(), WebBrowserDownloadActivity.class);
        WebBrowserDownloadActivity act = Robolectric.buildActivity(WebBrowserDownloadActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), next.getStringExtra("startpath"));
        assertEquals("report.zip", next.getStringExtra("lauchfile"));
        assertTrue(act.isFinishing());
    }
}
