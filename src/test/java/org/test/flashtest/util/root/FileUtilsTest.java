package org.test.flashtest.util.root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** deleteDirectory, which wipes the app's private TempDir at start, removes a whole tree
     *  (a folder of its own here: the app's start wipes TempDir on a thread of its own). */
    @Test
    public void deletesADirectoryTree() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("TreeToDelete", 0);
        File sub = new File(dir, "a/b");
        assertTrue(sub.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(sub, "x.tmp"))) {
            out.write(1);
        }
        new FileOutputStream(new File(dir, "y.tmp")).close();

        FileUtils.deleteDirectory(dir);
        assertFalse(dir.exists());
        // a folder that is already gone is not an error
        FileUtils.deleteDirectory(dir);
    }
}
