package decorder.scapDec;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import archive2.ArchiveBase;
import archive2.SevenZipArchive;
import archive2.SevenZipCompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * 7z through Un7Zip (the 7za stand-in on libarchive) as the app calls
 * it: ZipWorker's SevenZipCompressor creates, the preview's SevenZipArchive lists and extracts.
 */
@RunWith(RobolectricTestRunner.class)
public class Un7ZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] listed;

    @After
    public void tearDown() {
        Un7Zip.clearListener();
    }

    private File sources() throws Exception {
        File base = tmp.newFolder("src");
        Files.write(new File(base, "a.txt").toPath(), "seven".getBytes("UTF-8"));
        new File(base, "sub").mkdir();
        byte[] b = new byte[4000];
        new java.util.Random(7).nextBytes(b);
        Files.write(new File(base, "sub/b.bin").toPath(), b);
        return base;
    }

    private void listen() {
        Un7Zip.clearListener();
        Un7Zip.addListener(new ISevenNotify() {
            public void onProgress(int percent) {
            }

            public void onFileStart(String fileName) {
            }

            public void onFileEnd(String fileName) {
            }

            public void onFilesListed(String[] fileNames) {
                listed = fileNames;
            }

            public void onError(int errorCode) {
            }
        });
    }

    @Test
    public void createListAndExtract7z() throws Exception {
        File base = sources();
        File archive = new File(tmp.getRoot(), "t.7z");
        SevenZipCompressor compressor = new SevenZipCompressor();
        assertTrue(compressor.checkArchivePath(archive.getAbsolutePath()));
        assertEquals(Un7Zip.RESULT_KSUCCESS, compressor.compress(5, "", 0,
                new ArrayList<>(Arrays.asList(new File(base, "a.txt").getPath(), new File(base, "sub").getPath()))));

        SevenZipArchive sz = new SevenZipArchive();
        assertTrue(sz.setArchive(archive));
        listen();
        assertEquals(Un7Zip.RESULT_KSUCCESS, sz.listWithPassword(ArchiveBase.modeDefault, ""));
        assertNotNull(listed);
        List<String> names = new ArrayList<>();
        for (String line : listed) {
            names.add(line.substring(0, line.indexOf('|')));
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("a.txt", "sub/b.bin", "sub/")));
        assertTrue(listed[names.indexOf("sub/b.bin")].startsWith("sub/b.bin|"));
        assertTrue(listed[names.indexOf("sub/b.bin")].contains("|4000|0|"));

        File out = tmp.newFolder("out");
        sz.destDir = out.getAbsolutePath();
        assertEquals(Un7Zip.RESULT_KSUCCESS, sz.extract());
        assertArrayEquals(Files.readAllBytes(new File(base, "a.txt").toPath()), Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(base, "sub/b.bin").toPath()), Files.readAllBytes(new File(out, "sub/b.bin").toPath()));

        // the preview extracts the checked rows by their sort key (the line's last field)
        File one = tmp.newFolder("one");
        sz.destDir = one.getAbsolutePath();
        String bLine = listed[names.indexOf("sub/b.bin")];
        long key = Long.parseLong(bLine.substring(bLine.lastIndexOf('|') + 1));
        assertEquals(Un7Zip.RESULT_KSUCCESS, sz.extractSelected(new long[]{key}, ArchiveBase.modeDefault, "UTF-8"));
        assertTrue(new File(one, "sub/b.bin").isFile());
        assertFalse(new File(one, "a.txt").exists());
    }

    @Test
    public void passwordIsRefusedFor7zAndAWrongOneReportedForZip() throws Exception {
        File base = sources();
        // libarchive writes no encrypted 7z: the stand-in refuses instead of writing it in the clear
        SevenZipCompressor compressor = new SevenZipCompressor();
        File archive = new File(tmp.getRoot(), "p.7z");
        compressor.checkArchivePath(archive.getAbsolutePath());
        assertEquals(Un7Zip.RESULT_KFATAL_ERROR, compressor.compress(5, "secret", 0,
                new ArrayList<>(Arrays.asList(new File(base, "a.txt").getPath()))));
        assertFalse(archive.exists());

        // a password zip (written by ZipNative, as ZipWorker does) read by the zip path of 7za
        File zip = new File(tmp.getRoot(), "p.zip");
        ZipNative.load();
        assertEquals(1, ZipNative.OpenZipFileWrapper(zip.getAbsolutePath(), 6, 0));
        assertTrue(ZipNative.EncryptWrapper(zip.getAbsolutePath(), "a.txt", base.getAbsolutePath(), "secret", "UTF-8"));
        ZipNative.CloseWrapper();
        File out = tmp.newFolder("z");
        String dir = out.getAbsolutePath();
        String path = zip.getAbsolutePath();
        assertEquals(Un7Zip.RESULT_KNOPASSWORD_ERROR, Un7Zip.extractZipTask("x", "-o" + dir, path, "UTF-8"));
        assertEquals(Un7Zip.RESULT_KINVALIDPASSWORD_ERROR, Un7Zip.extractZipPassword2Task("x", "-pwrong", "-o" + dir, path, "UTF-8"));
        assertFalse(new File(out, "a.txt").exists());
        assertEquals(Un7Zip.RESULT_KSUCCESS, Un7Zip.extractZipPassword2Task("x", "-psecret", "-o" + dir, path, "UTF-8"));
        assertEquals("seven", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
    }
}
