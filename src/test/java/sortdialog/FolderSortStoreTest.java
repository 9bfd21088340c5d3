package sortdialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FolderSortStoreTest {

    private LineChunkWriter store;

    @Before
    public void open() {
        store = new LineChunkWriter(RuntimeEnvironment.getApplication());
        assertNotNull(store.open());
    }

    @After
    public void close() {
        store.close();
    }

    /** SortDialog saves a folder's own sort; the file list finds it by the folder's path. */
    @Test
    public void savesAndFindsAFoldersSort() {
        FileListLoader loader = new FileListLoader(store);
        FolderInfo si = new FolderInfo();
        si.path = "/sdcard/Music";
        si.sortType = 33;
        si.ascending = false;
        si.separate = true;
        si.naturalSort = true;
        si.folderNameAscending = true;
        assertTrue(loader.saveSettings(si));

        FolderInfo found = loader.findByPath("/sdcard/Music");
        assertEquals(33, found.sortType);
        assertFalse(found.ascending);
        assertTrue(found.separate);
        assertFalse(found.folderUp);
        assertTrue(found.naturalSort);
        assertTrue(found.folderNameAscending);
        assertNull(loader.getSettings("/sdcard"));
        assertEquals(1, loader.getCount());
    }

    /** Saving a folder again replaces its record; removing it brings back the global sort. */
    @Test
    public void replacesAndRemovesAFoldersSort() {
        FileListLoader loader = new FileListLoader(store);
        FolderInfo si = new FolderInfo();
        si.path = "/sdcard/DCIM";
        si.sortType = 32;
        loader.saveSettings(si);
        si.sortType = 34;
        loader.saveSettings(si);
        assertEquals(1, loader.getCount());
        assertEquals(34, loader.getSettings("/sdcard/DCIM").sortType);

        assertTrue(loader.removeSettings("/sdcard/DCIM"));
        assertNull(loader.findByPath("/sdcard/DCIM"));
        assertEquals(0, loader.getCount());
    }

    /** Without an open store no loader is made, so SortDialog falls back to not saving. */
    @Test(expected = IllegalStateException.class)
    public void refusesAClosedStore() {
        store.close();
        new FileListLoader(store);
    }
}
