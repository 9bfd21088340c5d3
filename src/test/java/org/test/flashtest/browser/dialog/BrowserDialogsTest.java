package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import dialog.BiCallback;
import dialog.ResultCallback2;
import fileinfo.DetailItem;
import fileinfo.FileDetailsDialog;
import ftp.command.RemoteFile;
import app.filecopy.FolderPickerDialog;
import media.DeleteConfirmDialog;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser's dialogs as the browser opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserDialogsTest {

    private static File folderWith(String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bd" + System.nanoTime());
        assertTrue(dir.mkdirs());
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        return dir;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The bookmark list shows the bookmarked folder, and a tap hands it back. */
    @Test
    public void bookmarkListOpensTheChosenFolder() throws Exception {
        File dir = folderWith("x.txt");
        assertTrue(ImageViewerApp.getMainDb().getBookmarks().addBookmark(dir.getAbsolutePath(), dir.getName()));
        final String[][] got = new String[1][];
        BookMarkDialog dialog = BookMarkDialog.show(host(), "bookmarks", new ResultCallback2<String[]>() {
            @Override
            public void run(String[] result) {
                got[0] = result;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (dir.getAbsolutePath().equals(((favorite.FavoriteItem) list.getAdapter().getItem(i)).folder)) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        list.performItemClick(null, row, row);
        assertEquals(dir.getAbsolutePath(), got[0][0]);
    }

    /** The copy/move target picker lists the bookmarked folders; a tap picks one. */
    @Test
    public void targetPickerOffersTheBookmarkedFolder() throws Exception {
        File dir = folderWith("x.txt");
        assertTrue(ImageViewerApp.getMainDb().getBookmarks().addBookmark(dir.getAbsolutePath(), dir.getName()));
        final Object[] got = new Object[1];
        new FolderPickerDialog().show(host(), new ResultCallback2() {
            @Override
            public void run(Object result) {
                got[0] = result;
            }
        });
        final ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dataListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(dir.getAbsolutePath(), ((File) list.getAdapter().getItem(0)).getAbsolutePath());
        list.performItemClick(null, 0, 0);
        assertEquals(dir.getAbsolutePath(), got[0]);
    }

    /** The file picker returns the files whose boxes were ticked, and the folder. */
    @Test
    public void filePickerReturnsTheCheckedFile() throws Exception {
        final File dir = folderWith("a.txt", "b.txt");
        final Object[] got = new Object[2];
        SelectFileBrowserDialog dialog = SelectFileBrowserDialog.createDialog(host(), "pick", dir.getAbsolutePath(), 14,
                new File("/"), true, new BiCallback<RemoteFile[], String>() {
                    @Override
                    public void onResult(RemoteFile[] files, String folder) {
                        got[0] = files;
                        got[1] = folder;
                    }
                });
        final ListView list = dialog.findViewById(R.id.listview);
        waitFor(() -> indexOf(list.getAdapter(), "a.txt") >= 0);
        int row = indexOf(list.getAdapter(), "a.txt");
        View rowView = list.getAdapter().getView(row, null, list);
        CheckBox box = rowView.findViewById(R.id.file_selchk);
        box.performClick();
        dialog.findViewById(R.id.ok).performClick();
        RemoteFile[] files = (RemoteFile[]) got[0];
        assertNotNull(files);
        assertEquals(1, files.length);
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), files[0].getName());
        assertEquals(dir.getAbsolutePath(), got[1]);
    }

    private static int indexOf(ListAdapter adapter, String name) {
        if (adapter == null)
            return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof FileItem && name.equals(((FileItem) o).name))
                return i;
        }
        return -1;
    }

    /**
     * The delete confirmation answers (true, false) on Delete; a file outside the external
     * storage cannot go to the trash even with the box ticked.
     */
    @Test
    public void deleteConfirmationAnswersDeleteWithoutTrashOutsideStorage() throws Exception {
        File dir = folderWith("gone.txt");
        final Object[] got = new Object[2];
        DeleteConfirmDialog confirm = new DeleteConfirmDialog(host(), new BiCallback() {
            @Override
            public void onResult(Object action, Object toTrash) {
                got[0] = action;
                got[1] = toTrash;
            }
        });
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new File(dir, "gone.txt").getAbsolutePath());
        confirm.classifyPaths(paths);
        confirm.showDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) shown.findViewById(R.id.useTrashCanChk)).setChecked(true);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, got[0]);
        assertEquals(Boolean.FALSE, got[1]);
    }

    /** The details of a picture get its media rows (the resolution) from the metadata task. */
    @Test
    public void pictureDetailsGetItsResolution() throws Exception {
        File dir = folderWith();
        File png = new File(dir, "p.png");
        Bitmap bm = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final ArrayList rows = new ArrayList();
        FileItem item = new FileItem(png);
        new FileDetailsDialog().showFileDetails(host(), "details", rows, png, null, null, null, -1, -1, false, true, item);
        final String resolution = RuntimeEnvironment.getApplication().getString(R.string.meta_resolution);
        waitFor(() -> {
            for (Object o : rows) {
                if (resolution.equals(((DetailItem) o).key))
                    return "4 x 3".equals(((DetailItem) o).value);
            }
            return false;
        });
        assertFalse(rows.isEmpty());
    }
}
