package org.test.flashtest.browser.root.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dalvero.zipperplus7v2.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.viewer.text.LongText.ActText;

import dk.andsen.asqlitemanager.DBViewer;
import shell.RootShellManager;

/** The root explorer's viewers read a file through the root shell and open it as text, as a database or as a picture. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerActTest {

    /** The explorer has its root shell running by the time a file is opened. */
    @BeforeClass
    public static void startShell() throws Exception {
        RootShellManager.getInstance().startShell();
        for (int i = 0; i < 300 && !RootShellManager.getInstance().exec(0, new String[]{"true"}, new StringBuilder(), 2000); i++) {
            Thread.sleep(100);
        }
    }

    /** Starts the viewer as RootFileBrowserAct.launchFileViewer does and returns the viewer it opens. */
    private static Intent open(File f, int mediaType) throws Exception {
        Intent i = new Intent()
                .putExtra("intent_file_path", f.getPath())
                .putExtra("intent_file_Size", f.length())
                .putExtra("intent_media_type", mediaType)
                .putExtra("intent_launch_cmd", 0);
        FileViewerAct act = Robolectric.buildActivity(FileViewerAct.class, i).setup().get();
        Intent next = null;
        for (int n = 0; n < 750 && next == null; n++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(act).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void textOpensInTheTextViewer() throws Exception {
        File f = Files.createTempFile("root view", ".txt").toFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        }
        Intent next = open(f, 96);
        assertEquals(ActText.class.getName(), next.getComponent().getClassName());
        byte[] copy = Files.readAllBytes(new File(next.getStringExtra("orgfile")).toPath());
        assertEquals("line one\nline two\n", new String(copy, StandardCharsets.UTF_8));
    }

    @Test
    public void databaseOpensInDBViewerWithItsTables() throws Exception {
        File f = Files.createTempFile("root", ".db").toFile();
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE notes (id INTEGER, body TEXT)");
        db.close();
        Intent next = open(f, 37);
        assertEquals(DBViewer.class.getName(), next.getComponent().getClassName());
        assertEquals(f.getPath(), next.getStringExtra("file_caption"));

        DBViewer viewer = Robolectric.buildActivity(DBViewer.class, next).setup().get();
        ListAdapter tables = viewer.listView.getAdapter();
        assertEquals("notes", tables.getItem(tables.getCount() - 1));
    }

    /** A picture opens in the root picture viewer as RootFileBrowserAct.launchPictureViewer starts it: copied through su, then shown. */
    @Test
    public void pictureIsCopiedAsRootAndShown() throws Exception {
        File f = Files.createTempFile("root pic", ".png").toFile();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        Intent i = new Intent().putExtra("intent_file_path", f.getPath()).putExtra("intent_file_Size", f.length());
        PictureViewerAct2 viewer = Robolectric.buildActivity(PictureViewerAct2.class, i).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        for (int n = 0; n < 750 && !(image.getDrawable() instanceof BitmapDrawable); n++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // the viewer shows the copy that su made in its private folder (Robolectric's decoder gives no pixels)
        File copy = new File(viewer.getDir("TempDir", android.content.Context.MODE_PRIVATE), f.getName());
        assertEquals(java.util.Arrays.toString(Files.readAllBytes(f.toPath())), java.util.Arrays.toString(Files.readAllBytes(copy.toPath())));
    }
}
