package org.test.flashtest.browser.root.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.viewer.text.LongText.ActText;

import dk.andsen.asqlitemanager.DBViewer;
import shell.RootShellManager;

/** Issue 13, job 3: the root explorer's viewer reads a file through the root shell and opens it as text or as a database. */
@RunWith(RobolectricTestRunner.class)
public class FileViewerActTest {

    /** The explorer has its root shell running by the time a file is opened. */
    @BeforeClass
    public static void startShell() throws Exception {
        RootShellManager.getInstance().startShell();
        for (int i = 0; i < 100 && !RootShellManager.getInstance().exec(0, new String[]{"true"}, new StringBuilder(), 2000); i++) {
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
        for (int n = 0; n < 250 && next == null; n++) {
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
}
