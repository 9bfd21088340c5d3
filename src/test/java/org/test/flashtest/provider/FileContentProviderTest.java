package org.test.flashtest.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {

    /** A file shared through the manifest's provider can be looked up and read by another app. */
    @Test
    public void sharesAFileByItsContentUri() throws Exception {
        Environment.getExternalStorageDirectory().mkdirs();
        File file = File.createTempFile("shared", ".txt", Environment.getExternalStorageDirectory());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "org.dalvero.zipperplus7v2.provider", file);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        file.delete();
        assertNull(resolver.query(uri, null, null, null, null));
    }

    /** A file in the app's own folder, which it hands to no other app, is neither served nor deleted. */
    @Test
    public void keepsTheAppsOwnFilesToItself() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("private".getBytes(StandardCharsets.UTF_8));
        }
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "org.dalvero.zipperplus7v2.provider", file);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNull(resolver.query(uri, null, null, null, null));
        try (InputStream in = resolver.openInputStream(uri)) {
            fail("served " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (SecurityException expected) {
        }
        try {
            resolver.delete(uri, null, null);
        } catch (SecurityException expected) {
        }
        assertTrue(file.exists());
    }
}
