package streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ftp.FtpClient;
import ftp.FtpFile;

/**
 * "stream a media file": the player's requests to the loopback stream server get the
 * file of the FTP server (on 127.0.0.1), from the offset a Range header asks.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingServerTest {
    private FtpServer server;
    private final FtpClient client = new FtpClient();
    private final StreamingServer stream = new StreamingServer();
    private byte[] song;

    @Before
    public void startServer() throws Exception {
        File home = Files.createTempDirectory("ftpstream").toFile();
        song = new byte[40000];
        for (int i = 0; i < song.length; i++) song[i] = (byte) (i * 7);
        Files.write(new File(home, "song one.mp3").toPath(), song);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("alice");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        List<Authority> auth = new ArrayList<>();
        auth.add(new WritePermission());
        user.setAuthorities(auth);
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        client.setRemoteHost("127.0.0.1");
        client.setRemotePort(factory.getListener("default").getPort());
        client.setUserName("alice");
        client.setPassword("secret");
        client.connect();
    }

    @After
    public void stop() throws Exception {
        stream.stop();
        client.disconnect();
        server.stop();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void servesTheFileWholeAndFromAnOffset() throws Exception {
        FtpFile file = null;
        for (FtpFile f : client.listFiles(".")) {
            if (f.getName().equals("song one.mp3")) file = f;
        }
        stream.start(client, file, null);

        HttpURLConnection whole = (HttpURLConnection) new URL(stream.getBaseUrl() + "/song%20one.mp3").openConnection();
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(song, read(whole.getInputStream()));

        HttpURLConnection part = (HttpURLConnection) new URL(stream.getBaseUrl() + "/song%20one.mp3").openConnection();
        part.setRequestProperty("Range", "bytes=30000-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 30000-39999/40000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(song, 30000, 40000), read(part.getInputStream()));

        HttpURLConnection beyond = (HttpURLConnection) new URL(stream.getBaseUrl() + "/song%20one.mp3").openConnection();
        beyond.setRequestProperty("Range", "bytes=40000-");
        assertEquals(416, beyond.getResponseCode());

        HttpURLConnection other = (HttpURLConnection) new URL(stream.getBaseUrl() + "/other.mp3").openConnection();
        assertEquals(404, other.getResponseCode());
    }
}
