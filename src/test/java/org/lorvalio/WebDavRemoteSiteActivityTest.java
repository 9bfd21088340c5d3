package org.lorvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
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
 * Tomcat's WebdavServlet on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavRemoteSiteActivityTest {
    private Tomcat server;
    private ActivityController<WebDavRemoteSiteActivity> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void listsTheServersRoot() throws Exception {
        File dir = Files.createTempDirectory("davtest").toFile();
        File root = new File(dir, "root");
        root.mkdirs();
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
        server = new Tomcat();
        server.setBaseDir(new File(dir, "tomcat").getAbsolutePath());
        server.setHostname("127.0.0.1");
        server.setPort(0);
        server.getConnector().setProperty("address", "127.0.0.1");
        Context context = server.addContext("", root.getAbsolutePath());
        Wrapper dav = Tomcat.addServlet(context, "dav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/", "dav");
        server.start();
        int port = server.getConnector().getLocalPort();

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
