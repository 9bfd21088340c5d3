package org.test.flashtest.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** The provider behind the URIs the file picker hands back: content://org.dalvero.zipperplus7v2/PATH. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerProviderTest {

    private static Uri uriOf(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes(StandardCharsets.UTF_8));
        }
        return Uri.parse(FileManagerProvider.baseUri + Uri.encode(file.getPath(), "/"));
    }

    /** A file on the shared storage opens; one in the app's own folder, which it hands to no other app, does not. */
    @Test
    public void servesSharedFilesOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Environment.getExternalStorageDirectory().mkdirs();
        try (InputStream in = resolver.openInputStream(uriOf(new File(Environment.getExternalStorageDirectory(), "shared.txt")))) {
            assertEquals("shared.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Uri own = uriOf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt"));
        assertNull(resolver.query(own, null, null, null, null));
        try (InputStream in = resolver.openInputStream(own)) {
            fail("served " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException expected) {
        }
    }
}
