package org.test.flashtest.editor.hex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.editor.hex.ui.HexFileOpenDialog;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import model.FileItem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hex editor's save as (HexFileSaveDialog) and open (HexFileOpenDialog). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class HexEditorFileDialogsTest {

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int n = 0; n < 750 && !cond.call(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.call());
    }

    private static File write(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static HexEditorActivity open(File f) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HexEditorActivity.class).putExtra("filepath", f.getPath());
        return Robolectric.buildActivity(HexEditorActivity.class, i).setup().get();
    }

    @Test
    public void saveAsWritesTheBytesUnderTheNewName() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hex");
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File f = write(dir, "data.bin", data);
        HexEditorActivity act = open(f);

        act.findViewById(R.id.saveAsIv).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof HexFileSaveDialog);
        ((EditText) dlg.findViewById(R.id.inputFileNameEdit)).setText("copy.bin");
        dlg.findViewById(R.id.ok).performClick();

        final File out = new File(dir, "copy.bin");
        waitFor(() -> out.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void openPicksAnotherFileOfTheFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hex2");
        File a = write(dir, "a.bin", new byte[] {1, 2, 3});
        write(dir, "b.bin", new byte[] {4, 5});
        HexEditorActivity act = open(a);

        shadowOf(act).clickMenuItem(R.id.menu_file_opens);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof HexFileOpenDialog);
        final AbsListView list = (AbsListView) (dlg.findViewById(R.id.listview).getVisibility() == android.view.View.VISIBLE
                ? dlg.findViewById(R.id.listview) : dlg.findViewById(R.id.gridview));
        final int[] pos = {-1};
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if ("b.bin".equals(((FileItem) list.getAdapter().getItem(i)).name)) pos[0] = i;
            return pos[0] >= 0;
        });
        list.performItemClick(null, pos[0], pos[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("b.bin", act.getSupportActionBar().getTitle().toString());
    }
}
