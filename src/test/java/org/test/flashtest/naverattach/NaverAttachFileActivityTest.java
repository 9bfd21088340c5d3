package org.test.flashtest.naverattach;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FileSendDialog's "mail" button. The mail page is never fetched (Robolectric's WebView
 * loads nothing); the file chooser the page would open is answered with the shared files.
 */
@RunWith(RobolectricTestRunner.class)
public class NaverAttachFileActivityTest {

    @Test
    public void fileChooserGetsTheSharedFiles() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "attach.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("x".getBytes("UTF-8"));
        }
        NaverAttachFileActivity.sharedFiles.clear();
        NaverAttachFileActivity.sharedFiles.add(f);
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setClass(RuntimeEnvironment.getApplication(), NaverAttachFileActivity.class);
        NaverAttachFileActivity act = Robolectric.buildActivity(NaverAttachFileActivity.class, i).setup().get();

        WebView wv = act.findViewById(org.dalvero.zipperplus7v2.R.id.webView);
        final Uri[][] got = { null };
        boolean handled = shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(handled);
        assertNotNull(got[0]);
        assertEquals(1, got[0].length);
        assertTrue(got[0][0].toString().endsWith(f.getAbsolutePath()));
    }

    private static int savedPages() {
        String[] names = Environment.getExternalStorageDirectory().list((d, name) -> name.startsWith("config_"));
        return names == null ? 0 : names.length;
    }

    /** The page bridge saves the shown page for the mail page only, not for a site opened from a mail. */
    @Test
    public void bridgeSavesForTheMailPageOnly() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "attach.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("x".getBytes("UTF-8"));
        }
        NaverAttachFileActivity.sharedFiles.clear();
        NaverAttachFileActivity.sharedFiles.add(f);
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setClass(RuntimeEnvironment.getApplication(), NaverAttachFileActivity.class);
        NaverAttachFileActivity act = Robolectric.buildActivity(NaverAttachFileActivity.class, i).setup().get();
        WebView wv = act.findViewById(org.dalvero.zipperplus7v2.R.id.webView);
        NaverAttachFileActivity.HtmlViewerBridge bridge = (NaverAttachFileActivity.HtmlViewerBridge) shadowOf(wv).getJavascriptInterface("HtmlViewer");

        wv.loadUrl("https://example.com/news");
        bridge.showHTML("news", "<p>news</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, savedPages());

        wv.loadUrl("https://m.mail.naver.com/mobile/new-mail/new");
        bridge.showHTML("mail", "<p>mail</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, savedPages());
    }
}
