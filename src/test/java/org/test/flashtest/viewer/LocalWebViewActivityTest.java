package org.test.flashtest.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Util.runHtmlViewer opens an HTML file in the local web viewer. */
@RunWith(RobolectricTestRunner.class)
public class LocalWebViewActivityTest {

    @Test
    public void opensHtmlFileGivenInIntent() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("<html><body>hi</body></html>".getBytes("UTF-8"));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LocalWebViewActivity.class);
        i.setDataAndType(Uri.fromFile(f), "text/html");
        LocalWebViewActivity act = Robolectric.buildActivity(LocalWebViewActivity.class, i).setup().get();
        long end = System.currentTimeMillis() + 30000;
        WebView wv = act.findViewById(org.dalvero.zipperplus7v2.R.id.webView);
        while (shadowOf(wv).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("file://" + f.getAbsolutePath(), shadowOf(wv).getLastLoadedUrl());
    }
}
