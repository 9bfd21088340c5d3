package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import command.RawCommand;
import rootfile.FileInfo;

/** The root explorer lists folders and reads files through "su" (a real root shell here). */
@RunWith(RobolectricTestRunner.class)
public class RootShellManagerTest {

    @BeforeClass
    public static void startShell() throws Exception {
        RootShellManager.getInstance().startShell();
        // the shell checks itself before it takes commands
        for (int i = 0; i < 100 && !RootShellManager.getInstance().exec(0, new String[]{"true"}, new StringBuilder(), 2000); i++) {
            Thread.sleep(100);
        }
    }

    /** Browse a folder as root: names, folders and sizes, "." and ".." left out. */
    @Test
    public void listsAFolderAsRoot() throws Exception {
        File dir = Files.createTempDirectory("root list").toFile();
        new File(dir, "sub dir").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "it's.txt"))) {
            out.write(new byte[1234]);
        }
        boolean[] root = new boolean[1];
        FileInfo[] files = RootShellManager.getInstance().listDirectory(dir, root);
        assertTrue(root[0]);
        Map<String, FileInfo> byName = new HashMap<>();
        for (FileInfo f : files) byName.put(f.getName(), f);
        assertEquals(2, byName.size());
        assertTrue(byName.get("sub dir").isDirectory());
        assertEquals(1234, byName.get("it's.txt").getSize());
        assertEquals(new File(dir, "it's.txt").getPath(), byName.get("it's.txt").getPath());
    }

    /** A file's bytes come back whole through "cat", as the root viewers read them. */
    @Test
    public void readsAFileThroughCat() throws Exception {
        File file = File.createTempFile("root cat", ".bin");
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(file.toPath(), data);
        final java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        RawCommand cat = new RawCommand(1, data.length, new String[]{"cat " + command.Command.escape(file.getPath())}) {
            @Override
            public void appendOutput(byte[] buff, int offset, int length, boolean lastChunk) {
                got.write(buff, offset, length);
                super.appendOutput(buff, offset, length, lastChunk);
            }
        };
        cat.setTimeout(10000);
        assertTrue(RootShellManager.getInstance().execute(cat));
        assertTrue(cat.completed);
        org.junit.Assert.assertArrayEquals(data, got.toByteArray());
    }

    /** A command's output is what the shell printed before the end marker. */
    @Test
    public void runsACommandAndKeepsItsOutput() {
        StringBuilder out = new StringBuilder();
        assertTrue(RootShellManager.getInstance().exec(2, new String[]{"id -u"}, out, 5000));
        assertEquals("0", out.toString());
    }
}
