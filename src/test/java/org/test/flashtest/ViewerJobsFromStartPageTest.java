package org.test.flashtest;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.viewer.LocalWebViewActivity;

import belviren.ChooserActivityEx;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** Issue 23: the viewers, the search, the image tools and the editor, each reached from the start page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ViewerJobsFromStartPageTest {

    /** The start page's storage entry opens ScrollMain on the internal storage, holding these files; its browser tab comes back. */
    private static FileBrowserActivity browse(String name, byte[] data) throws Exception {
        StartPageActivity page = start();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, name).toPath(), data);
        page.findViewById(R.id.sdcard_layout).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, next).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> b.listAdapter != null && row(b, name) >= 0);
        return b;
    }

    private static int row(FileBrowserActivity b, String name) {
        for (int i = 0; i < b.listAdapter.items.size(); i++) {
            if (((FileItem) b.listAdapter.items.get(i)).name.equals(name)) return i;
        }
        return -1;
    }

    private static void tap(FileBrowserActivity b, String name) {
        ListView list = b.findViewById(R.id.list);
        int pos = list.getHeaderViewsCount() + row(b, name);
        list.performItemClick(null, pos, pos);
    }

    /** Another app on the device that views HTML pages. */
    private static ComponentName installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = new ComponentName("com.example.browser", "com.example.browser.Browse");
        ActivityInfo browse = shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        browse.nonLocalizedLabel = "Example browser";
        browse.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/html");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        return c;
    }

    /** The chooser that the app started, shown, its list loaded. */
    private static ChooserActivityEx chooser() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChooserActivityEx.class.getName(), next.getComponent().getClassName());
        ChooserActivityEx c = Robolectric.buildActivity(ChooserActivityEx.class, next).setup().get();
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
        return c;
    }

    private static String label(ChooserActivityEx c, int i) {
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        return ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Item 1: an .html file opens the app's chooser, the app's web viewer first; picked, it shows the page. */
    @Test
    public void htmlFileOpensTheChooserAndTheWebViewerShowsIt() throws Exception {
        installBrowser();
        FileBrowserActivity b = browse("page.html", "<html><body>hi</body></html>".getBytes("UTF-8"));
        tap(b, "page.html");
        ChooserActivityEx c = chooser();
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        assertEquals(c.getString(R.string.app_name), label(c, 0));
        assertEquals("Example browser", label(c, 1));
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(LocalWebViewActivity.class.getName(), next.getComponent().getClassName());
        LocalWebViewActivity viewer = Robolectric.buildActivity(LocalWebViewActivity.class, next).setup().get();
        WebView page = viewer.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("file://" + new File(Environment.getExternalStorageDirectory(), "page.html").getAbsolutePath(),
                shadowOf(page).getLastLoadedUrl());
    }

    /** Item 1, the other rows: the filter box marks the labels holding its text; picking another app starts it. */
    @Test
    public void chooserFilterMarksMatchesAndStartsThePickedApp() throws Exception {
        ComponentName browser = installBrowser();
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.htm");
        Files.write(page.toPath(), new byte[] {'<', 'p', '>'});
        org.test.flashtest.util.Util.startHtmlViewer(RuntimeEnvironment.getApplication(), page, false);
        ChooserActivityEx c = chooser();
        ((EditText) c.findViewById(R.id.filterEt)).setText("Brow");
        waitFor(() -> {
            RecyclerView grid = c.findViewById(R.id.resolverRv);
            CharSequence marked = ((TextView) grid.getChildAt(1).findViewById(android.R.id.text1)).getText();
            return marked instanceof Spanned && ((Spanned) marked).getSpans(0, marked.length(), BackgroundColorSpan.class).length == 1;
        });
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        assertTrue(!(((TextView) grid.getChildAt(0).findViewById(android.R.id.text1)).getText() instanceof Spanned));
        grid.getChildAt(1).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(browser, next.getComponent());
        assertTrue(c.isFinishing());
    }
}
