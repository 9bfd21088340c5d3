package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.StartPageToolsTest;

import app.dialog.MenuItem2;
import model.FileItem;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the cloud hosts' tests share. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    /**
     * From the start page: the storage entry opens the file browser (ScrollMain); on its right page (a swipe
     * away) the utilities' cloud entry shows the cloud dialog, whose three rows are on the screen and
     * whose row at this position (0 Dropbox, 1 Google Drive, 2 OneDrive) starts its host and closes the browser.
     * Gives the host's start.
     */
    public static Intent openCloudFromFileBrowser(int position) throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        start.findViewById(R.id.sdcard_layout).performClick();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        main.getViewPager().setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.getViewPager().findViewById(R.id.utilityLayout).performClick();
        main.getViewPager().findViewById(R.id.dropBoxTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.popup_contextLayout);
        for (int i = 0; i < 3; i++) StartPageToolsTest.assertOnScreen(rows.findViewWithTag(i).findViewById(R.id.textview));
        rows.findViewWithTag(position).performClick();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the main looper until the cloud call's answer has reached the screen (30 s at most). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fails unless the host's toolbar row (which scrolls its buttons) and its round menu button are laid out with a size, wholly inside the host's screen, below pages that have a height. */
    public static void assertToolbarOnScreen(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("pages with no height", host.findViewById(R.id.viewPager).getHeight() > 0);
        for (int id : new int[]{R.id.bottomBar, R.id.fab}) StartPageToolsTest.assertOnScreen(host.findViewById(id));
    }

    /** Taps the row of the shown context menu (the long-press menu) that has this title. */
    public static void pickMenuItem(String title) throws InterruptedException {
        Thread.sleep(500); // the browsers drop a menu tap that comes within half a second of the last
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem2) rows.getAdapter().getItem(i)).title))) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Answers the shown question with OK, after typing the text (if any) into its field editId. */
    public static void answer(int editId, String text) throws InterruptedException {
        // the question, not a task's progress dialog (whose one button cancels)
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(editId)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** In the shown sort dialog (DialogHelper2's), picks the order of this radio button and presses ascending or descending. */
    public static void sortBy(int radioId, boolean ascending) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radioId).performClick();
        dialog.getButton(ascending ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** In the shown local file picker (SelectFileBrowserDialog), picks the one file of this name and presses OK. */
    public static void pickLocalFile(String name) throws InterruptedException {
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(R.id.listview);
        boolean[] found = new boolean[1];
        waitUntil(() -> {
            for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
                FileItem fi = (FileItem) files.getAdapter().getItem(i);
                fi.selected = name.equals(fi.name);
                found[0] |= fi.selected;
            }
            return found[0];
        });
        picker.findViewById(R.id.ok).performClick();
    }

    /** The names of a cloud list's rows, each followed by a comma. */
    public static String names(Adapter list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) names.append(((FileItem) list.getItem(i)).name).append(',');
        return names.toString();
    }

    /** The position of the row of this name in a cloud list. */
    public static int row(Adapter list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileItem) list.getItem(i)).name.equals(name)) return i;
        }
        throw new AssertionError(name + " not in " + names(list));
    }

    /** On the host's folder tree page, waits for the row of this folder and taps it. */
    public static void tapTreeFolder(Activity host, String name) throws InterruptedException {
        ListView tree = host.findViewById(R.id.treeList);
        int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++) {
                TextView label = tree.getAdapter().getView(i, null, tree).findViewById(R.id.nameTv);
                if (name.equals(String.valueOf(label.getText()))) at[0] = i;
            }
            return at[0] >= 0;
        });
        tree.performItemClick(null, at[0], at[0]);
    }
}
