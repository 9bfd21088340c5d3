package org.nornevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ftp.FtpFile;
import ftp.command.FtpSettings;
import ftp.command.SessionHolder;

/** FTP job 2: the browse screen logs in to the picked server (on 127.0.0.1) and lists its folder. */
@RunWith(RobolectricTestRunner.class)
public class FtpRemoteSiteActivityTest {
    private FtpServer server;
    private ActivityController<FtpRemoteSiteActivity> controller;

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    @Test
    public void listsTheServersFolder() throws Exception {
        File home = Files.createTempDirectory("ftpbrowse").toFile();
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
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

        SessionHolder.getInstance().settings = new FtpSettings(1, "127.0.0.1", factory.getListener("default").getPort(),
                "alice", "secret", "", "UTF-8", 0, 0, false);
        controller = Robolectric.buildActivity(FtpRemoteSiteActivity.class).setup();
        FtpRemoteSiteActivity act = controller.get();

        boolean listed = false;
        for (int i = 0; i < 200 && !listed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object o : new ArrayList<Object>(act.displayedFiles)) {
                if ("hello.txt".equals(((FtpFile) o).getName())) listed = true;
            }
            if (!listed) Thread.sleep(100);
        }
        assertTrue(listed);
    }
}
