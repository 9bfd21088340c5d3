package org.test.flashtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.browser.FileBrowserActivity;

import belviren.ChooserActivityEx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** The app's MIME table types what the browser opens and sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class MimeTypesFromStartPageTest {

    /** The chooser that the last tap started, and the intent it offers to the apps. */
    private static Intent offered() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChooserActivityEx.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** With a web browser on the device, a tap on page.html opens it as text/html; Send on memo.txt's menu sends it as text/plain. */
    @Test
    public void htmlOpensAsHtmlAndTextIsSentAsPlainText() throws Exception {
        ViewerJobsFromStartPageTest.installBrowser();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, "memo.txt").toPath(), "a note".getBytes("UTF-8"));
        FileBrowserActivity b = ViewerJobsFromStartPageTest.browse("page.html", "<p>hi</p>".getBytes("UTF-8"));
        ViewerJobsFromStartPageTest.tap(b, "page.html");
        Intent open = offered();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/html", open.getType());

        Thread.sleep(1100); // the browser takes one file action per second
        ViewerJobsFromStartPageTest.menu(b, "memo.txt", R.string.popup_menitem_sendto);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent send = offered();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
    }
}
