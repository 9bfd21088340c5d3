package org.test.flashtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.appperm.AppPermActivity;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.root.RootFileBrowserAct;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.systeminfo.SystemInfoAct;

import rootfile.GridItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.ok;
import static org.test.flashtest.StartPageActivityTest.slide;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** The root explorer's folder move, storage usage, system info and the permission manager, from the start page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class StartPageToolsTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** The screen the start page has just started, built from the intent it started it with. */
    private static <T extends android.app.Activity> T opened(StartPageActivity page, Class<T> type) {
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Fails unless the view is laid out with a size, wholly inside the window. */
    public static void assertOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        assertTrue("at " + at[0] + "," + at[1] + " size " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
    }

    /** A folder moved with the item menu arrives whole and leaves no emptied folders behind. */
    @Test
    public void rootExplorerMovesAFolderWhole() throws Exception {
        File dir = Files.createTempDirectory("root move").toFile();
        new File(dir, "Album/Sub").mkdirs();
        Files.write(new File(dir, "Album/Sub/pic.jpg").toPath(), new byte[3]);
        new File(dir, "Target").mkdir();
        StartPageActivity page = start();
        page.findViewById(R.id.rootexplorer_tv).performClick();
        ok();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        RootFileActGroup group = opened(page, RootFileActGroup.class);
        RootFileBrowserAct browser = (RootFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        browser.navigateFromGroup(dir.getPath(), false); // the folder picked on the tree page
        ListView list = browser.findViewById(R.id.list);
        browser.onItemLongPress(row(list, "Album"));
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_move));
        int target = row(list, "Target");
        list.performItemClick(null, target, target);
        // Target, empty, is open: its list holds the parent row only
        waitFor(() -> new File(dir, "Target").getPath().equals(browser.currentPath) && list.getAdapter().getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitFor(() -> new File(dir, "Target/Album/Sub/pic.jpg").isFile() && !new File(dir, "Album").exists());
    }

    /** Waits for the row of this name in the root explorer's list and gives its position. */
    private static int row(ListView list, String name) throws Exception {
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (name.equals(((GridItem) list.getAdapter().getItem(i)).name)) at[0] = i;
            }
            return at[0] >= 0;
        });
        return at[0];
    }

    /** The storage usage's volume chooser lists the internal storage once, and no other volume on a device without one. */
    @Test
    public void storageUsageListsEachVolumeOnce() throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.sdcarduse_tv).performClick();
        SDCardStatusActivity usage = opened(page, SDCardStatusActivity.class);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the deep scan
        waitFor(() -> usage.getInteractive().get());
        usage.findViewById(R.id.mountTv).performClick();
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        TextView label = (TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(((ViewGroup) rows.getChildAt(0)).getChildCount() - 1);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith(usage.getString(R.string.sdopt_internal_sd_card)));
    }

    /** The system info's list fills the screen under its toolbar, and its menu button is on screen. */
    @Test
    public void systemInfoShowsItsListAndMenuButton() throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.systeminfo_tv).performClick();
        SystemInfoAct info = opened(page, SystemInfoAct.class);
        ListView list = info.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5 && list.getChildCount() > 0);
        assertOnScreen(list);
        View menu = info.findViewById(R.id.fab);
        assertOnScreen(menu);
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.performClick(); // its menu pops up
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup != before && popup.isShowing());
    }

    /** The permission manager (drawer) shows each permission's row, one under another (the screen scrolls to the last). */
    @Test
    public void permissionManagerShowsEveryRow() throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.funItem_Layout).performClick();
        slide(page.findViewById(R.id.drawer_layout));
        ListView tools = page.findViewById(R.id.drawerListView);
        waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((ListPopupTextIconAdapter.PopupItem) tools.getAdapter().getItem(i)).flag == 28) tools.performItemClick(null, i, i);
        }
        AppPermActivity perms = opened(page, AppPermActivity.class);
        ViewGroup[] menu = new ViewGroup[1];
        waitFor(() -> (menu[0] = perms.findViewById(R.id.layout_menu)) != null);
        int rows = 0, below = -1;
        for (int i = 0; i < menu[0].getChildCount(); i++) {
            View row = menu[0].getChildAt(i);
            if (row.findViewById(R.id.text_name) == null) continue; // a divider
            int[] at = new int[2];
            row.getLocationInWindow(at);
            assertTrue("row " + rows + " at " + at[0] + "," + at[1] + " size " + row.getWidth() + "x" + row.getHeight(), row.getWidth() > 0
                    && row.getHeight() > 0 && at[0] + row.getWidth() <= row.getRootView().getWidth() && at[1] > below);
            below = at[1];
            rows++;
        }
        assertEquals(14, rows);
    }
}
