package callback;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class FileSortOrderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void listing() throws IOException {
        dir = tmp.newFolder("list");
        file("b.txt", 300, 3000_000L);
        file("a10.zip", 10, 1000_000L);
        file("a2.jpg", 2000, 2000_000L);
        new File(dir, "Zeta").mkdir();
        new File(dir, "alpha").mkdir();
    }

    private void file(String name, int size, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
    }

    private String[] sorted(FileSortOrder order) {
        File[] files = dir.listFiles();
        order.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
        return names;
    }

    /** The browser's default (sort type 36): folders first, then names A to Z ignoring case. */
    @Test
    public void defaultOrderPutsFoldersFirstByName() {
        assertArrayEquals(new String[]{"alpha", "Zeta", "a10.zip", "a2.jpg", "b.txt"},
                sorted(FileSortOrder.create(32, true, true, true, false, false, false, false)));
    }

    @Test
    public void naturalOrderComparesNumbersByValue() {
        assertArrayEquals(new String[]{"alpha", "Zeta", "a2.jpg", "a10.zip", "b.txt"},
                sorted(FileSortOrder.create(32, true, true, true, true, false, false, false)));
    }

    /** Size, largest first, with folders kept below the files. */
    @Test
    public void sizeDescendingWithFoldersLast() {
        assertArrayEquals(new String[]{"a2.jpg", "b.txt", "a10.zip", "Zeta", "alpha"},
                sorted(FileSortOrder.create(34, true, false, false)));
    }

    /** Date, oldest first; folders sorted by their own name order when asked. */
    @Test
    public void dateAscendingWithOwnFolderOrder() {
        assertArrayEquals(new String[]{"Zeta", "alpha", "a10.zip", "a2.jpg", "b.txt"},
                sorted(FileSortOrder.create(33, true, true, true, false, true, false, false)));
    }

    /** The viewers get the order through the "file_sort" extra. */
    @Test
    public void travelsInAnIntent() {
        Intent intent = new Intent().putExtra("file_sort", FileSortOrder.create(35, true, true, true));
        FileSortOrder order = (FileSortOrder) intent.getSerializableExtra("file_sort");
        assertArrayEquals(new String[]{"alpha", "Zeta", "a2.jpg", "b.txt", "a10.zip"}, sorted(order));
    }
}
