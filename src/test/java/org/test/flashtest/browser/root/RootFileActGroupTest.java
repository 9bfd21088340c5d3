package org.test.flashtest.browser.root;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.browser.CloudTestSupport;

import app.dialog.MenuItem2;
import fileinfo.DetailItem;
import rootfile.GridItem;
import shadows.ShadowHostInstrumentation;

/** The root explorer as the start page opens it; its toolbar sorts and selects, an item's menu shows its details. */
@RunWith(RobolectricTestRunner.class)
public class RootFileActGroupTest {

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 900 && !done.call(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static List<GridItem> rows(RootFileBrowserAct act) {
        List<GridItem> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) act.findViewById(R.id.list)).getAdapter();
        for (int n = 0; adapter != null && n < adapter.getCount(); n++) {
            if (!((GridItem) adapter.getItem(n)).isParent) rows.add((GridItem) adapter.getItem(n));
        }
        return rows;
    }

    private static List<String> names(RootFileBrowserAct act) {
        List<String> names = new ArrayList<>();
        for (GridItem item : rows(act)) names.add(item.name);
        return names;
    }

    /** A toolbar tab as the user taps it; the toolbar ignores a second tap within half a second. */
    private static void tab(RootFileActGroup group, int id) throws Exception {
        Thread.sleep(510);
        group.setSelectedTab(id);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void sortsSelectsAndShowsDetails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Files.createTempDirectory("root group").toFile();
        Files.write(new File(dir, "a.txt").toPath(), new byte[10]);
        Files.write(new File(dir, "b.txt").toPath(), new byte[30]);
        Files.write(new File(dir, "c.txt").toPath(), new byte[20]);

        RootFileActGroup group = Robolectric.buildActivity(RootFileActGroup.class,
                new Intent(RuntimeEnvironment.getApplication(), RootFileActGroup.class)).setup().get();
        RootFileBrowserAct act = (RootFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        group.openFile(dir, false);
        waitFor(() -> names(act).equals(Arrays.asList("a.txt", "b.txt", "c.txt")));

        CloudTestSupport.assertToolbarOnScreen(group); // below the pages, not pushed off by them
        // sort: by size, descending
        tab(group, 14);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.findViewById(R.id.bySizeRadio).performClick();
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> names(act).equals(Arrays.asList("b.txt", "c.txt", "a.txt")));

        // select mode: a tap selects one row, a second tap another
        tab(group, 12);
        ListView list = (ListView) act.findViewById(R.id.list);
        for (String name : new String[]{"a.txt", "c.txt"}) {
            int row = 0;
            while (!(((GridItem) list.getAdapter().getItem(row)).name.equals(name))) row++;
            list.performItemClick(null, row, row);
        }
        List<String> picked = new ArrayList<>();
        for (GridItem item : rows(act)) if (item.selected) picked.add(item.name);
        assertEquals(Arrays.asList("c.txt", "a.txt"), picked);

        // the selection bar's menu button opens the selection's menu: select all
        act.findViewById(R.id.popupMenuBtn).performClick();
        clickMenu(52);
        for (GridItem item : rows(act)) assertTrue(item.name, item.selected);

        // leaving select mode clears the selection; an item's menu shows its details
        tab(group, 12);
        for (GridItem item : rows(act)) assertTrue(item.name, !item.selected);
        int row = 0;
        while (!(((GridItem) list.getAdapter().getItem(row)).name.equals("b.txt"))) row++;
        act.onItemLongPress(row);
        clickMenu(21);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != sort
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.detailList) != null);
        ListAdapter details = ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.detailList)).getAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < details.getCount(); i++) values.add(((DetailItem) details.getItem(i)).value);
        assertTrue(values.toString(), values.contains("b.txt") && values.contains(new File(dir, "b.txt").getPath()));
    }

    /** Leaving the root explorer, opened from the start page, ends the loader of its folder tree page. */
    @Test
    public void leavingEndsTheTreeLoader() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        page.findViewById(R.id.rootexplorer_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        RootFileActGroup group = Robolectric.buildActivity(RootFileActGroup.class, shadowOf(page).getNextStartedActivity()).setup().get();
        Object tree = ReflectionHelpers.getField(group, "leftWingController");
        waitFor(() -> ReflectionHelpers.getField(tree, "loadThread") != null);
        Thread loader = ReflectionHelpers.getField(tree, "loadThread");
        ShadowHostInstrumentation.leaveScreens();
        waitFor(() -> !loader.isAlive());
    }

    private static void clickMenu(int id) {
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem2) menu.getAdapter().getItem(i)).id == id) {
                menu.performItemClick(null, i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + id);
    }
}
