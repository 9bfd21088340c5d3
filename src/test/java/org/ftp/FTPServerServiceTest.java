package org.ftp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start the FTP server on the device, reach it with an FTP client, stop it. */
@RunWith(RobolectricTestRunner.class)
public class FTPServerServiceTest {
    @Test
    public void serverServesAndStops() throws Exception {
        File root = Files.createTempDirectory("ftproot").toFile();
        Files.write(new File(root, "a.txt").toPath(), "abc".getBytes("UTF-8"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, FTPServerService.class).putExtra(FTPServerService.EXTRA_PORT, port).putExtra(FTPServerService.EXTRA_ROOT, root.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FTPServerService.isRunning());

        FTPServerControlActivity screen = Robolectric.buildActivity(FTPServerControlActivity.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.ftpserver_address)).getText().toString().endsWith(":" + port + "/"));
        assertTrue(((Button) screen.findViewById(R.id.ftpserver_startstop)).getText().toString().equals(screen.getString(R.string.ftpserver_stop)));
        // the screen shows the account a client logs in with
        String status = ((TextView) screen.findViewById(R.id.ftpserver_status)).getText().toString();
        assertTrue(status.contains(FTPServerService.USER) && status.contains(FTPServerService.getPassword()));

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login(FTPServerService.USER, FTPServerService.getPassword()));
        client.enterLocalPassiveMode();
        FTPFile[] files = client.listFiles();
        assertTrue(files.length == 1 && files[0].getName().equals("a.txt"));
        client.logout();
        client.disconnect();

        screen.findViewById(R.id.ftpserver_startstop).performClick(); // stop
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FTPServerService.isRunning());
    }

    /** A client that logs in as anonymous, without the server's account, is refused. */
    @Test
    public void anonymousLoginIsRefused() throws Exception {
        File root = Files.createTempDirectory("ftproot").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FTPServerService.class).putExtra(FTPServerService.EXTRA_PORT, port).putExtra(FTPServerService.EXTRA_ROOT, root.getAbsolutePath());
        app.startService(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FTPServerService.isRunning());

        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertFalse(client.login("anonymous", "me@example.org"));
        client.disconnect();

        app.stopService(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FTPServerService.isRunning());
    }
}
