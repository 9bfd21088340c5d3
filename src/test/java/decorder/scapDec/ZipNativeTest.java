package decorder.scapDec;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unzip.UnzipListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Password zip, "turbo" zip: ZipWorker.archiveNative writes a zip through
 * ZipNative (the createzips stand-in on libarchive): load, OpenZipFileWrapper(target, level, 0),
 * EncryptWrapper(target, "a|b", base, password, charset), CloseWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipNativeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> started = new ArrayList<>();

    private File zip(File base, String subFiles, String password) {
        File target = new File(tmp.getRoot(), "out.zip");
        ZipNative.clearListener();
        ZipNative.load();
        ZipNative.listeners.add(new UnzipListener() {
            @Override
            public void onFileStart(String fileName, int result) {
                started.add(fileName);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        try {
            assertEquals(1, ZipNative.OpenZipFileWrapper(target.getAbsolutePath(), 6, 0));
            assertTrue(ZipNative.EncryptWrapper(target.getAbsolutePath(), subFiles, base.getAbsolutePath(), password, "UTF-8"));
        } finally {
            ZipNative.clearListener();
            ZipNative.CancelWrapper();
            ZipNative.CloseWrapper();
        }
        return target;
    }

    private static byte[] read(ZipFile zf, String name) throws Exception {
        try (InputStream in = zf.getInputStream(zf.getFileHeader(name))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void passwordZipOfAFileAndAFolder() throws Exception {
        File base = tmp.newFolder("src");
        byte[] a = "hello zip".getBytes("UTF-8");
        byte[] b = new byte[5000];
        new java.util.Random(5).nextBytes(b);
        Files.write(new File(base, "a.txt").toPath(), a);
        new File(base, "sub").mkdir();
        Files.write(new File(base, "sub/b.bin").toPath(), b);

        File target = zip(base, "a.txt|sub", "secret");

        assertTrue(started.contains("a.txt"));
        assertTrue(started.contains("sub/b.bin"));
        ZipFile zf = new ZipFile(target, "secret".toCharArray());
        assertTrue(zf.isEncrypted());
        assertArrayEquals(a, read(zf, "a.txt"));
        assertArrayEquals(b, read(zf, "sub/b.bin"));
        try {
            read(new ZipFile(target, "wrong".toCharArray()), "sub/b.bin");
            fail("a wrong password must not read the entry");
        } catch (ZipException expected) {
        }
    }

    @Test
    public void cancelFromTheListenerStopsTheWriteAndLeavesNoZip() throws Exception {
        File base = tmp.newFolder("src");
        Files.write(new File(base, "a.txt").toPath(), "a".getBytes("UTF-8"));
        Files.write(new File(base, "b.txt").toPath(), "b".getBytes("UTF-8"));
        File target = new File(tmp.getRoot(), "cancelled.zip");
        ZipNative.clearListener();
        ZipNative.load();
        // as ZipWorker's listener does when the work was cancelled
        ZipNative.listeners.add(new UnzipListener() {
            @Override
            public void onFileStart(String fileName, int result) {
                ZipNative.CancelWrapper();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        try {
            assertEquals(1, ZipNative.OpenZipFileWrapper(target.getAbsolutePath(), 6, 0));
            assertFalse(ZipNative.EncryptWrapper(target.getAbsolutePath(), "a.txt|b.txt", base.getAbsolutePath(), "", "UTF-8"));
        } finally {
            ZipNative.clearListener();
            ZipNative.CloseWrapper();
        }
        assertFalse(target.exists());
    }
}
