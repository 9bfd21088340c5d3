package fc.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyDialog;
import fc.dialogs.FCOkDialog;
import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folder compare, as the start page's tool opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FolderCompareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes("UTF-8"));
        }
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int n = 0; n < 300 && !cond.call(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.call());
    }

    /** The start page's drawer entry "Folder compare" starts the wrapper, which hosts the compare page. */
    private FolderCompare open(final File left, final File right) throws Exception {
        final FolderCompare act = Robolectric.buildActivity(FolderCompareWrapperAct.class).setup().visible().get().getCurrentCompare();
        act.leftPanel.navigateTo(left, null);
        act.rightPanel.navigateTo(right, null);
        waitFor(() -> act.leftPanel.getFileItems().size() > 1 && act.rightPanel.getFileItems().size() > 1);
        return act;
    }

    /** The compare button, confirmed: the result list pairs the items and marks what differs. */
    private ListView compare(final FolderCompare act) throws Exception {
        act.findViewById(R.id.compareBtnLayout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof FCConfirmDialog);
        confirm.findViewById(R.id.okBtn).performClick();
        final ListView list = (ListView) act.findViewById(R.id.cmp_list);
        waitFor(() -> act.showingResult.get() && !act.comparing.get() && list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private static int sign(ListView list, int row) {
        View v = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) v.findViewById(R.id.divider_cmp)).getDrawable()).getCreatedFromResId();
    }

    private static String name(ListView list, int row, boolean left) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(left ? R.id.top_view_left : R.id.top_view_right)).getText().toString();
    }

    @Test
    public void comparesTwoFoldersAndMarksWhatDiffers() throws Exception {
        File left = tmp.newFolder("L"), right = tmp.newFolder("R");
        write(left, "same.txt", "abc");
        write(right, "same.txt", "abc");
        write(left, "diff.txt", "abc");
        write(right, "diff.txt", "abX");
        write(left, "only.txt", "x");
        FolderCompare act = open(left, right);

        ListView list = compare(act);

        assertEquals(4, list.getAdapter().getCount()); // "..", diff.txt, only.txt, same.txt
        assertEquals("diff.txt", name(list, 1, true));
        assertEquals(R.drawable.fc_unequal_sign, sign(list, 1));
        assertEquals("only.txt", name(list, 2, true));
        assertEquals("", name(list, 2, false));
        assertEquals(R.drawable.fc_unequal_sign, sign(list, 2));
        assertEquals(R.drawable.fc_equal_sign, sign(list, 3));
    }

    /** A tap on a folder row compares the two folders and lists their items below it; a second tap folds them. */
    @Test
    public void folderRowOpensAndFolds() throws Exception {
        File left = tmp.newFolder("L"), right = tmp.newFolder("R");
        write(left, "sub/a.txt", "1");
        write(right, "sub/a.txt", "1");
        write(left, "sub/b.txt", "2");
        final FolderCompare act = open(left, right);
        final ListView list = compare(act);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(R.drawable.fc_unequal_sign, sign(list, 1));

        list.performItemClick(null, 1, 1);
        waitFor(() -> !act.comparing.get() && list.getAdapter().getCount() == 4);
        assertEquals("a.txt", name(list, 2, true));
        assertEquals(R.drawable.fc_equal_sign, sign(list, 2));
        assertEquals("b.txt", name(list, 3, true));
        View child = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, child.findViewById(R.id.depthMarkLeftIv).getVisibility());

        list.performItemClick(null, 1, 1);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    /** Copy to the other side is refused while both panels show one folder. */
    @Test
    public void copyToTheSameFolderIsRefused() throws Exception {
        File dir = tmp.newFolder("D");
        write(dir, "a.txt", "1");
        FolderCompare act = open(dir, dir);

        act.findViewById(R.id.leftCopyBtnLayout).performClick();

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof FCOkDialog);
        assertEquals(act.getString(R.string.msg_equals_left_right), ((TextView) dlg.findViewById(R.id.messageTv)).getText().toString());
    }

    /** In select mode the checked left item goes to the copy dialog, aimed at the right panel's folder. */
    @Test
    public void selectedItemGoesToTheCopyDialog() throws Exception {
        File left = tmp.newFolder("L"), right = tmp.newFolder("R");
        write(left, "a.txt", "1");
        write(right, "b.txt", "2");
        FolderCompare act = open(left, right);
        act.findViewById(R.id.selectBtnLayout).performClick();
        ArrayList items = act.leftPanel.getFileItems();
        int pos = -1;
        for (int i = 0; i < items.size(); i++)
            if ("a.txt".equals(((FileItem) items.get(i)).name)) pos = i;
        act.leftPanel.getListView().performItemClick(null, pos, pos);
        assertTrue(((FileItem) items.get(pos)).selected);

        act.findViewById(R.id.leftCopyBtnLayout).performClick();

        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof FCFileCopyDialog);
        assertEquals(right.getCanonicalPath(), ((TextView) dlg.findViewById(R.id.destPathTv)).getText().toString());
    }

    /** A tap on the panel's row of this name. */
    private static void tap(app.compare.ui.FileListView panel, String name) throws Exception {
        waitFor(() -> panel.getFileItems().stream().anyMatch(i -> name.equals(((FileItem) i).name)));
        ArrayList items = panel.getFileItems();
        for (int i = 0; i < items.size(); i++)
            if (name.equals(((FileItem) items.get(i)).name)) panel.getListView().performItemClick(null, i, i);
    }

    /**
     * Folder compare from the start page's drawer, each panel tapped into its folder, a.txt and b.txt
     * checked on the left, copy: the dialog draws its rows, a tap unchecks b.txt, and Copy copies a.txt alone.
     */
    @Test
    public void copyDialogDrawsItsRowsAndCopiesTheCheckedOnes() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        File left = new File(Environment.getExternalStorageDirectory(), "L"), right = new File(Environment.getExternalStorageDirectory(), "R");
        write(left, "a.txt", "1");
        write(left, "b.txt", "2");
        assertTrue(right.mkdirs());
        page.findViewById(R.id.funItem_Layout).performClick();
        StartPageActivityTest.slide(page.findViewById(R.id.drawer_layout));
        ListView tools = page.findViewById(R.id.drawerListView);
        waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((ListPopupTextIconAdapter.PopupItem) tools.getAdapter().getItem(i)).flag == 22) tools.performItemClick(null, i, i);
        }
        Intent next = shadowOf(page).getNextStartedActivity();
        FolderCompare act = Robolectric.buildActivity(FolderCompareWrapperAct.class, next).setup().visible().get().getCurrentCompare();
        tap(act.leftPanel, "L");
        tap(act.rightPanel, "R");
        act.findViewById(R.id.selectBtnLayout).performClick();
        tap(act.leftPanel, "a.txt");
        tap(act.leftPanel, "b.txt");

        act.findViewById(R.id.leftCopyBtnLayout).performClick();

        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView rows = dlg.findViewById(R.id.fileList);
        waitFor(() -> rows.getChildCount() == 2);
        String[] names = new String[2];
        for (int i = 0; i < 2; i++) names[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.nameTv)).getText().toString();
        assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(names));
        // the names are dark on the dialog's light window (they drew white)
        assertTrue(Color.luminance(((TextView) rows.getChildAt(0).findViewById(R.id.nameTv)).getCurrentTextColor()) < 0.5f);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        dlg.findViewById(R.id.copyBtn).performClick();
        waitFor(() -> new File(right, "a.txt").isFile());
        assertFalse(new File(right, "b.txt").exists());
    }

    /** Started in landscape, the compare holds the screen in landscape, so a turn of the device cannot restart it. */
    @Test
    @Config(qualifiers = "land")
    public void compareInLandscapeHoldsTheScreen() throws Exception {
        File left = tmp.newFolder("L"), right = tmp.newFolder("R");
        write(left, "a.txt", "1");
        write(right, "a.txt", "2");
        FolderCompare act = open(left, right);
        compare(act);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
    }
}
