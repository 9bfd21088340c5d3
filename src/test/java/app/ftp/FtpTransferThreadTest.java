package app.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
import org.nornevio.ui.ClientCallback;
import org.nornevio.ui.CommandListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ftp.FtpFile;
import ftp.command.BaseCommand;
import ftp.command.ChangeDirCommand;
import ftp.command.CreateFolderCommand;
import ftp.command.CurrentDirListCommand;
import ftp.command.FtpSettings;
import ftp.command.RenameCommand;

/** Log in to an FTP server (on 127.0.0.1), list, make a folder, rename, change folder. */
@RunWith(RobolectricTestRunner.class)
public class FtpTransferThreadTest {
    private FtpServer server;
    private File home;
    private int port;
    private FtpTransferThread session;
    private final BlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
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
        port = factory.getListener("default").getPort();
    }

    @After
    public void stop() {
        if (session != null) session.disconnect();
        server.stop();
    }

    private Object[] next() throws InterruptedException {
        Object[] r = finished.poll(20, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no answer from the FTP session");
        return r;
    }

    private static List<String> names(BaseCommand command) {
        List<String> names = new ArrayList<>();
        for (Object o : command.getResults()) names.add(((FtpFile) o).getName());
        return names;
    }

    @Test
    public void browsesTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = new FtpTransferThread(activity);
        session.addListener(new ClientCallback() {
            @Override public void onLogMessage(String message) { }
            @Override public void onFailed(String failedMessage) { }
        });
        session.addCommandListener(new CommandListener() {
            @Override
            public void onCommandFinished(String commandString, boolean result, BaseCommand command) {
                finished.add(new Object[]{commandString, result, command});
            }
        });
        FtpSettings settings = new FtpSettings(1, "127.0.0.1", port, "alice", "secret", "", "UTF-8", 0, 0, false);
        session.startSession(settings);

        Object[] login = next();
        assertEquals("login", login[0]);
        assertTrue((Boolean) login[1]);

        session.enqueue(new CurrentDirListCommand());
        Object[] list = next();
        assertTrue((Boolean) list[1]);
        assertTrue(names((BaseCommand) list[2]).contains("hello.txt"));

        session.enqueue(new CreateFolderCommand("photos"));
        assertTrue((Boolean) next()[1]);
        assertTrue(new File(home, "photos").isDirectory());

        session.enqueue(new RenameCommand("hello.txt", "hi.txt"));
        assertTrue((Boolean) next()[1]);
        assertTrue(new File(home, "hi.txt").isFile());

        session.enqueue(new ChangeDirCommand("photos"));
        Object[] cd = next();
        assertTrue((Boolean) cd[1]);
        assertEquals("/photos", session.getWorkingDir());
        assertTrue(names((BaseCommand) cd[2]).isEmpty());
    }
}
