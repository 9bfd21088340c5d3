package org.test.flashtest.mediafiles.fullsearch;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.viewer.text.LongText.ActText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import searchconfig.SearchSettings;
import searchconfig.SearchConfigLoader;
import shadows.ShadowRunningServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text search from the Search tab's form: the result screen runs FullSearchService in the
 * background with its notification, lists the matching line with the match marked, and a hit opens
 * the text viewer at it.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchFromSearchTabTest {

    @Test
    public void formSearchListsTheLineAndAHitOpensTheViewerThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "textsearch");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("alpha\nbeta needle\ngamma\n".getBytes("UTF-8"));
        }
        // the folder and extension the user picked in an earlier session
        SearchSettings settings = SearchConfigLoader.load(app);
        settings.targetDirs.add(dir.getAbsolutePath());
        settings.extensions.add("txt");
        SearchConfigLoader.save(app, settings);

        SearchActivity tab = Robolectric.buildActivity(SearchActivity.class).setup().get();
        tab.findViewById(R.id.textSearchSelButton).performClick();
        ((EditText) tab.findViewById(R.id.stringInputEdit)).setText("needle");
        tab.findViewById(R.id.stringSearchBtn).performClick();
        Intent toScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(TextSearchOnLocalFileActivity2.class.getName(), toScreen.getComponent().getClassName());

        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, toScreen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());

        ListView list = screen.findViewById(R.id.DicView01);
        long end = System.currentTimeMillis() + 30000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // the row marks the match (StringSearch.highlight, the line listing as the app reaches it)
        Spanned line = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.contentTv)).getText();
        BackgroundColorSpan mark = line.getSpans(0, line.length(), BackgroundColorSpan.class)[0];
        assertEquals("beta needle", line.toString());
        assertEquals("needle", line.subSequence(line.getSpanStart(mark), line.getSpanEnd(mark)).toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ActText.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), viewer.getStringExtra("orgfile"));
        assertEquals(2, viewer.getIntExtra("lno", -1));
    }

    /** A plain search for text with braces lists its line instead of closing the screen. */
    @Test
    public void plainSearchWithBracesListsTheLine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "textsearch3");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b.txt"))) {
            out.write("alpha\nset f{x} here\n".getBytes("UTF-8"));
        }
        SearchSettings settings = SearchConfigLoader.load(app);
        settings.targetDirs.add(dir.getAbsolutePath());
        settings.extensions.add("txt");
        SearchConfigLoader.save(app, settings);

        SearchActivity tab = Robolectric.buildActivity(SearchActivity.class).setup().get();
        tab.findViewById(R.id.textSearchSelButton).performClick();
        ((EditText) tab.findViewById(R.id.stringInputEdit)).setText("f{x}");
        tab.findViewById(R.id.stringSearchBtn).performClick();
        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.DicView01);
        long end = System.currentTimeMillis() + 30000;
        while (!screen.isFinishing() && list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(screen.isFinishing());
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Once the search has listed its line, the search service has ended; its notification of the finished search stays. */
    @Test
    public void serviceEndsOnceTheSearchIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "textsearch4");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "c.txt"))) {
            out.write("one needle\n".getBytes("UTF-8"));
        }
        SearchSettings settings = SearchConfigLoader.load(app);
        settings.targetDirs.add(dir.getAbsolutePath());
        settings.extensions.add("txt");
        SearchConfigLoader.save(app, settings);

        SearchActivity tab = Robolectric.buildActivity(SearchActivity.class).setup().get();
        tab.findViewById(R.id.textSearchSelButton).performClick();
        ((EditText) tab.findViewById(R.id.stringInputEdit)).setText("needle");
        tab.findViewById(R.id.stringSearchBtn).performClick();
        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.DicView01);
        long end = System.currentTimeMillis() + 30000;
        while ((list.getAdapter().getCount() == 0 || ShadowRunningServices.runningService(FullSearchService.class) != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertNull(ShadowRunningServices.runningService(FullSearchService.class));
        assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** The screen opened from the media list's FAB asks in SearchOptionDialog; cancelling the progress stops the service. */
    @Test
    public void optionDialogStartsTheServiceAndCancelStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "textsearch2");
        dir.mkdirs();
        // a long text on the storage (the dialog searches all storage), so the search still runs when the user cancels it
        // (a finished search ends the service itself)
        try (java.io.Writer out = new java.io.BufferedWriter(new java.io.FileWriter(new File(android.os.Environment.getExternalStorageDirectory(), "long.txt")))) {
            for (int i = 0; i < 500000; i++) out.write("alpha beta gamma " + i + "\n");
        }
        Intent open = new Intent(app, TextSearchOnLocalFileActivity2.class).putExtra("is_lightmode", true);
        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        SearchOptionDialog options = (SearchOptionDialog) screen.getSupportFragmentManager().getFragments().get(0);
        android.app.Dialog dlg = options.getDialog();
        ((EditText) dlg.findViewById(R.id.inputEd)).setText("needle");
        ((TextView) dlg.findViewById(R.id.selectFolderTv)).setText(dir.getAbsolutePath());
        ((AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals("needle", toService.getStringExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey()));
        assertEquals(dir.getAbsolutePath(), toService.getStringExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey()));
        assertNotNull(ShadowRunningServices.runningService(FullSearchService.class));

        ((android.app.Dialog) ShadowDialog.getLatestDialog()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowRunningServices.runningService(FullSearchService.class));
    }
}
