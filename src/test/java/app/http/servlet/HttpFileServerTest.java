package app.http.servlet;

import android.content.Context;
import android.os.Environment;

import net.jalriza.ManagedListener;

import org.jalvovia.ui.AppContextHolder;
import org.jalvovia.ui.HttpServerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import scheduler.TaskScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP file server. HttpServerService serves ServletDispatcher through a
 * ManagedListener; here the same pair listens on 127.0.0.1, and an HTTP client browses a folder,
 * downloads a file and uploads one through the upload page's form.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFileServerTest {
    private ManagedListener listener;
    private File dir;
    private int port;
    private Thread running;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.set(context);
        dir = new File(Environment.getExternalStorageDirectory(), "share");
        dir.mkdirs();
        try (OutputStream os = new FileOutputStream(new File(dir, "hello.txt"))) {
            os.write("hello over http".getBytes(StandardCharsets.UTF_8));
        }
        listener = new ManagedListener(new ServletDispatcher(new TaskScheduler(4)));
        port = ((InetSocketAddress) listener.listen(new InetSocketAddress("127.0.0.1", 0))).getPort();
        // uploads are taken only while the service's thread runs
        running = new Thread(() -> {
            try { Thread.sleep(30000); } catch (InterruptedException ignored) { }
        });
        running.start();
        Field f = HttpServerService.class.getDeclaredField("serverThread");
        f.setAccessible(true);
        f.set(null, running);
    }

    @After
    public void tearDown() throws Exception {
        listener.close();
        running.interrupt();
    }

    private String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            is.transferTo(bos);
            return bos.toString("UTF-8");
        }
    }

    /** Posts up.txt through the upload page's form to the folder and answers the response code. */
    private int upload(File folder) throws Exception {
        String boundary = "----netboundary";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/plupload/fileupload.do?dir="
                + URLEncoder.encode(folder.getAbsolutePath(), "UTF-8")).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded text\r\n--" + boundary + "--\r\n";
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    @Test
    public void browseDownloadAndUpload() throws Exception {
        String enc = URLEncoder.encode(dir.getAbsolutePath(), "UTF-8");
        assertTrue(get("/FileListServlet?dir=" + enc).contains("hello.txt"));
        assertEquals("hello over http", get("/DownloadFileServlet?file=" + URLEncoder.encode(new File(dir, "hello.txt").getAbsolutePath(), "UTF-8")));

        upload(dir);
        File up = new File(dir, "up.txt");
        for (int i = 0; i < 50 && !up.exists(); i++) Thread.sleep(100);
        assertEquals("uploaded text", new String(Files.readAllBytes(up.toPath()), StandardCharsets.UTF_8));
    }

    /** The server offers the shared storage only: an upload to the app's own files folder is refused. */
    @Test
    public void uploadOutsideSharedStorageIsRefused() throws Exception {
        File own = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(400, upload(own));
        assertFalse(new File(own, "up.txt").exists());
    }

    /** Nor are the app's own files listed or sent. */
    @Test
    public void ownFilesAreNotListedOrSent() throws Exception {
        File own = RuntimeEnvironment.getApplication().getFilesDir();
        File secret = new File(own, "own.txt");
        try (OutputStream os = new FileOutputStream(secret)) {
            os.write("own text".getBytes(StandardCharsets.UTF_8));
        }
        String list = "/FileListServlet?dir=" + URLEncoder.encode(own.getAbsolutePath(), "UTF-8");
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + list).openConnection()).getResponseCode());
        String send = "/DownloadFileServlet?file=" + URLEncoder.encode(secret.getAbsolutePath(), "UTF-8");
        assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + send).openConnection()).getResponseCode());
    }
}
