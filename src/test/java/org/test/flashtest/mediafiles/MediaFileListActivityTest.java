package org.test.flashtest.mediafiles;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.filelist2.BaseFileListFragment;
import fileinfo.DetailItem;

import adapters.FileListAdapter;
import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media files by category, grouped by folder, and the actions on a selection. */
@RunWith(RobolectricTestRunner.class)
public class MediaFileListActivityTest {

    /** Waits until the list shows these names (sorted) and returns what it shows. */
    private static List<String> waitForNames(RecyclerView rv, String... expected) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            if (adapter != null && adapter.getItems() != null) {
                for (Object o : adapter.getItems()) names.add(((FileItem) o).name);
            }
            Collections.sort(names);
            if (names.equals(Arrays.asList(expected))) break;
        }
        return names;
    }

    private static MediaFileListActivity photos() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String p : new String[] { "Camera/a.jpg", "Camera/b.jpg", "Shots/c.png" }) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }

        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaFileListActivity.class)
                .putExtra("media_type", MediaFileListFragment.MediaType.Photo.ordinal());
        return Robolectric.buildActivity(MediaFileListActivity.class, i).setup().get();
    }

    private static View row(RecyclerView rv, String name) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (name.equals(((FileItem) adapter.getItems().get(i)).name)) return rv.findViewHolderForAdapterPosition(i).itemView;
        }
        return null;
    }

    @Test
    public void photosByFolderThenAFolderOpensItsPhotos() throws Exception {
        RecyclerView rv = photos().findViewById(R.id.fileListRv);
        assertEquals(Arrays.asList("Camera", "Shots"), waitForNames(rv, "Camera", "Shots"));

        row(rv, "Camera").performClick();
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), waitForNames(rv, "a.jpg", "b.jpg"));
    }

    /** A long-pressed photo's actions: open its folder, copy, move, send, details, delete. */
    @Test
    public void selectedPhotoActions() throws Exception {
        MediaFileListActivity activity = photos();
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView rv = activity.findViewById(R.id.fileListRv);
        waitForNames(rv, "Camera", "Shots");
        row(rv, "Camera").performClick();
        waitForNames(rv, "a.jpg", "b.jpg");
        File a = new File(Environment.getExternalStorageDirectory(), "Camera/a.jpg");

        row(rv, "a.jpg").performLongClick();
        Field f = BaseFileListFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ActionMode mode = (ActionMode) f.get(list);
        assertEquals("1/2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_open_filepos, 0);
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browse.getComponent().getClassName());
        assertEquals(a.getParent(), browse.getStringExtra("startpath"));
        assertEquals("a.jpg", browse.getStringExtra("file_to_focus"));

        row(rv, "a.jpg").performLongClick();
        Menu menu = ((ActionMode) f.get(list)).getMenu();
        menu.performIdentifierAction(R.id.menu_copy, 0);
        Intent copy = shadowOf(app).getNextStartedActivity();
        assertEquals(FileCopyMoveActivity.class.getName(), copy.getComponent().getClassName());
        assertTrue(copy.getBooleanExtra("extra_is_copy", false));
        menu.performIdentifierAction(R.id.menu_move, 0);
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("extra_is_copy", true));

        menu.performIdentifierAction(R.id.menu_send, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        menu.performIdentifierAction(R.id.menu_detail, 0);
        ListView details = null;
        for (long end = System.currentTimeMillis() + 30000; details == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            details = ShadowDialog.getLatestDialog().findViewById(R.id.detailList);
        }
        assertEquals(a.getAbsolutePath(), ((DetailItem) details.getAdapter().getItem(0)).value);

        menu.performIdentifierAction(R.id.menu_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b.jpg"), waitForNames(rv, "b.jpg"));
        assertFalse(a.exists());
    }
}
