package org.test.flashtest.tab;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.StartPageToolsTest;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.SkinSelectDialog;
import org.test.flashtest.browser.dropbox.DropboxFileActGroup;

import java.io.File;
import java.time.Duration;

import favorite.FavoriteDao;
import fc.app.FolderCompareWrapperAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab host's own toolbar and its wings' menus, as ScrollMain shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollMainToolbarTest {

    private static File folder(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + System.nanoTime());
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static ScrollMain open(File dir) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class).putExtra("startpath", dir.getAbsolutePath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().get();
        idle(100);
        Thread.sleep(600); // the toolbar ignores a tap within 500 ms (of the clock) of the one before
        return main;
    }

    /** Runs the main looper, its clock moved on by the given time. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The item of the wing page (left or right of the tab) that handles it. */
    private static View wingItem(ScrollMain main, int id) {
        for (int i = 0; i < main.getViewPager().getChildCount(); i++) {
            View v = main.getViewPager().getChildAt(i).findViewById(id);
            if (v != null && v.hasOnClickListeners())
                return v;
        }
        throw new AssertionError("no wing item");
    }

    private static void tapItem(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** The toolbar is on the screen; its select button turns selection on; going to the search tab ends it; the explorer tab comes back. */
    @Test
    public void toolbarTabsSwitchPagesAndEndSelection() throws Exception {
        ScrollMain main = open(folder("tb"));
        CloudTestSupport.assertToolbarOnScreen(main); // below the pages, not pushed off by them
        FileToolbarLayout toolbar = main.getToolbarLayout();
        FileBrowserActivity browser = (FileBrowserActivity) main.getCurrentActivity();

        toolbar.checkButton.performClick();
        assertTrue(browser.isSelectionMode());
        Thread.sleep(600);
        toolbar.searchButton.performClick();
        idle(100);
        assertTrue(main.getCurrentActivity() instanceof SearchActivity);
        assertFalse(browser.isSelectionMode());
        toolbar.explorerButton.performClick();
        idle(100);
        assertEquals(browser, main.getCurrentActivity());
    }

    /** Favorites in the left wing list the saved folders; a tap opens one in the explorer tab. */
    @Test
    public void favoriteOpensItsFolder() throws Exception {
        File fav = folder("fav");
        assertTrue(new FavoriteDao(ImageViewerApp.favoriteDb).addFavorite("myfav", fav.getAbsolutePath()));
        ScrollMain main = open(folder("start"));
        wingItem(main, R.id.favoriateTv).performClick();
        tapItem("myfav");
        idle(100);
        assertEquals(fav.getAbsolutePath(), ((FileBrowserActivity) main.getCurrentActivity()).currentDir.getAbsolutePath());
    }

    /** Tools starts the folder compare; the Dropbox popup's first entry starts the Dropbox browser. */
    @Test
    public void toolsAndDropboxPopupStartTheirScreens() throws Exception {
        ScrollMain main = open(folder("tools"));
        wingItem(main, R.id.toolsTv).performClick();
        tapItem(main.getString(R.string.menu_item_folder_compare));
        assertEquals(FolderCompareWrapperAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        wingItem(main, R.id.dropBoxTv).performClick();
        SkinSelectDialog popup = (SkinSelectDialog) ShadowDialog.getLatestDialog();
        View first = popup.findViewById(R.id.popup_contextLayout).findViewWithTag(0);
        first.performClick();
        assertEquals(DropboxFileActGroup.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** From the toolbar: the media scan button asks how; "by the old way" broadcasts a mount of the storage. */
    @Test
    public void mediaScanButtonAsksHowThenBroadcastsAMount() throws Exception {
        ScrollMain main = open(folder("scan"));
        main.getToolbarLayout().mediaScanButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) ask.findViewById(R.id.byOldRadio)).setChecked(true);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        boolean mounted = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            mounted |= Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction());
        }
        assertTrue(mounted);
    }

    /** The new-folder button's dialog names the characters a name cannot hold. */
    @Test
    public void createFolderButtonNamesTheForbiddenCharacters() throws Exception {
        ScrollMain main = open(folder("nf"));
        main.getToolbarLayout().createFolderButton.performClick();
        android.widget.TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.tv_sub_explain);
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("/:*?<>|"));
    }

    /** The toolbar holds more buttons than the screen is wide: a finger dragged left over the row brings the last (clear cache) on screen, with the left arrow shown, and its tap asks first. */
    @Test
    public void dragTheToolbarToItsLastButton() throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        start.findViewById(R.id.sdcard_layout).performClick();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        idle(100);
        View row = main.findViewById(R.id.bottomBar), last = main.getToolbarLayout().clearCacheButton;
        for (int i = 0; i < main.getToolbarLayout().getChildCount(); i++) // each button has a word, not only its shape
            assertTrue(main.getToolbarLayout().getChildAt(i).getContentDescription().length() > 0);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 7; i++) { // from the right edge to the left one
            MotionEvent e = MotionEvent.obtain(down, down + i * 100, i == 0 ? MotionEvent.ACTION_DOWN : i == 7 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 310 - Math.min(i, 6) * 50, row.getHeight() / 2f, 0);
            row.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(1000);
        StartPageToolsTest.assertOnScreen(last);
        ImageView left = main.findViewById(R.id.leftArrowview);
        assertTrue(left.isShown() && left.getDrawable() != null);
        Thread.sleep(600); // the toolbar ignores a tap within 500 ms of the one before
        last.performClick();
        assertEquals(main.getString(R.string.clear_cache_warn), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
    }
}
