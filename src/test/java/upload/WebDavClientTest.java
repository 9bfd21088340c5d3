package upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.WebDavFile;

/**
 * What the browse screen's jobs run on its session, against Tomcat's WebdavServlet
 * on 127.0.0.1: make a folder, upload into it, rename, download, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavClientTest {
    private Tomcat server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static WebDavFile find(List<WebDavFile> files, String name) {
        for (WebDavFile f : files) if (name.equals(f.getName())) return f;
        return null;
    }

    private String startServer(File dir, File root) throws Exception {
        server = new Tomcat();
        server.setBaseDir(new File(dir, "tomcat").getAbsolutePath());
        server.setPort(0);
        server.getConnector().setProperty("address", "127.0.0.1");
        Context context = server.addContext("", root.getAbsolutePath());
        Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "dav");
        server.start();
        return "http://127.0.0.1:" + server.getConnector().getLocalPort();
    }

    @Test
    public void folderUploadRenameDownloadDelete() throws Exception {
        File dir = Files.createTempDirectory("davops").toFile();
        File root = new File(dir, "root");
        root.mkdirs();
        String url = startServer(dir, root);

        WebDavClient session = new WebDavClient();
        assertTrue(session.connect(url, "", ""));
        session.listPath("/"); // as the screen does after connecting; later paths are cut against it
        session.createDirectory("/", "docs");
        assertTrue(new File(root, "docs").isDirectory());

        File local = new File(dir, "note.txt");
        Files.write(local.toPath(), "dav note".getBytes("UTF-8"));
        AtomicBoolean cancel = new AtomicBoolean(false);
        session.uploadFiles(new File[] {local}, 1, "/docs", cancel, null);
        WebDavFile note = find(session.listPath("/docs"), "note.txt");
        assertEquals(8, note.getSize());

        session.moveFile(note, "/docs/renamed.txt");
        WebDavFile renamed = find(session.listPath("/docs"), "renamed.txt");
        assertTrue(renamed != null && !new File(root, "docs/note.txt").exists());

        File target = new File(dir, "down");
        session.downloadFiles(new WebDavFile[] {renamed}, target, new int[] {-1}, new int[] {0}, cancel, null);
        assertEquals("dav note", new String(Files.readAllBytes(new File(target, "renamed.txt").toPath()), "UTF-8"));

        assertTrue(session.deleteRecursively(find(session.listPath("/"), "docs"), new StringBuilder(), null, cancel));
        assertFalse(new File(root, "docs").exists());
    }

    /** A folder download whose listing fails (the server has gone) ends in an error, not an empty folder. */
    @Test
    public void folderDownloadFailsWhenTheFolderCannotBeListed() throws Exception {
        File dir = Files.createTempDirectory("davlist").toFile();
        File root = new File(dir, "root");
        new File(root, "docs").mkdirs();
        Files.write(new File(root, "docs/a.txt").toPath(), "a".getBytes("UTF-8"));
        String url = startServer(dir, root);

        WebDavClient session = new WebDavClient();
        assertTrue(session.connect(url, "", ""));
        WebDavFile docs = find(session.listPath("/"), "docs");
        server.stop();
        server.destroy(); // frees the port, so the folder's listing meets a refused connection
        server = null;
        try {
            session.downloadFiles(new WebDavFile[] {docs}, new File(dir, "down"), new int[] {-1}, new int[] {1}, new AtomicBoolean(false), null);
            fail("download of an unreadable folder reported success");
        } catch (Exception expected) {
        }
    }
}
