package org.test.flashtest.browser.search.newsearch;

import android.os.Environment;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The media index rules the media lists rest on: documents by extension, per-folder files, usage figures. */
@RunWith(RobolectricTestRunner.class)
public class FileSearcherTest {
    private File root;

    private File make(String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory(); // the device's media index lists the storage's files
        make("Docs/a.pdf", 100);
        make("Docs/b.txt", 20);
        make("Docs/c.bin", 999);
        make("Docs/Old/d.doc", 7);
        make("DCIM/x.jpg", 300);
        make("Music/y.mp3", 50);
    }

    private static ArrayList<String> names(ArrayList<FileItem> items) {
        ArrayList<String> names = new ArrayList<String>();
        for (FileItem fi : items) names.add(fi.name);
        return names;
    }

    @Test
    public void documentsAreFilesWithDocumentExtensionsOnly() {
        ArrayList<FileItem> all = new ArrayList<FileItem>();
        new FileSearcher().loadDocuments(RuntimeEnvironment.getApplication(), all, FileSearcher.SortOrder.NAME_ASC);
        assertEquals(java.util.Arrays.asList("a.pdf", "b.txt", "d.doc"), names(all));

        ArrayList<FileItem> inFolder = new ArrayList<FileItem>();
        new FileSearcher().loadDocumentsInPath(RuntimeEnvironment.getApplication(), inFolder,
                new File(root, "Docs").getAbsolutePath(), FileSearcher.SortOrder.NAME_ASC);
        assertEquals(java.util.Arrays.asList("a.pdf", "b.txt"), names(inFolder));
    }

    @Test
    public void documentFoldersCountTheirDocuments() {
        ArrayList<FileItem> folders = new ArrayList<FileItem>();
        int n = new FileSearcher().loadAllMediaFolders(RuntimeEnvironment.getApplication(), folders,
                FileSearcher.SortOrder.NAME_ASC, null);
        assertEquals(2, n);
        FileItem docs = folders.get(0).name.equals("Docs") ? folders.get(0) : folders.get(1);
        assertEquals(2, docs.count);
    }

    @Test
    public void usageSumsSizesAndCountsPerKind() {
        FileSearcher fs = new FileSearcher();
        Pair<Long, Integer> docs = fs.getMediaUsage(RuntimeEnvironment.getApplication(), 0);
        assertEquals(Long.valueOf(127), docs.first);
        assertEquals(Integer.valueOf(3), docs.second);
        Pair<Long, Integer> images = fs.getMediaUsage(RuntimeEnvironment.getApplication(), 1);
        assertEquals(Long.valueOf(300), images.first);
        assertEquals(Integer.valueOf(1), images.second);
        assertNull(fs.getMediaUsage(RuntimeEnvironment.getApplication(), 7));
    }
}
