package org.lorvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import model.WebDavFile;
import webdav.ServerConfig;
import webdav.ServerInfo;

/**
 * WebDAV job 5: the browse screen connects to the picked server and lists its root. The server is
 * lighttpd with mod_webdav (Debian packages lighttpd, lighttpd-mod-webdav) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavRemoteSiteActivityTest {
    private Process server;
    private ActivityController<WebDavRemoteSiteActivity> controller;

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.destroy();
    }

    @Test
    public void listsTheServersRoot() throws Exception {
        File dir = Files.createTempDirectory("davtest").toFile();
        File root = new File(dir, "root");
        root.mkdirs();
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(dir, "lighttpd.conf");
        Files.write(conf.toPath(), ("server.modules = (\"mod_webdav\")\n"
                + "server.document-root = \"" + root.getAbsolutePath() + "\"\n"
                + "server.bind = \"127.0.0.1\"\n"
                + "server.port = " + port + "\n"
                + "webdav.activate = \"enable\"\n"
                + "webdav.is-readonly = \"disable\"\n").getBytes("UTF-8"));
        server = new ProcessBuilder("/usr/sbin/lighttpd", "-D", "-f", conf.getAbsolutePath()).redirectErrorStream(true).start();
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }

        ServerConfig.getInstance().server = new ServerInfo(1, "127.0.0.1", port, "", "", "");
        controller = Robolectric.buildActivity(WebDavRemoteSiteActivity.class).setup();
        WebDavRemoteSiteActivity act = controller.get();

        boolean listed = false;
        for (int i = 0; i < 200 && !listed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object o : new ArrayList<Object>(act.selectedItems)) {
                if ("hello.txt".equals(((WebDavFile) o).getName())) listed = true;
            }
            if (!listed) Thread.sleep(100);
        }
        assertTrue(listed);
    }
}
