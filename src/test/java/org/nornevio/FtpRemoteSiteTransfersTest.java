package org.nornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ftp.FtpFile;
import ftp.command.FtpSettings;
import ftp.command.SessionHolder;
import model.FileItem;
import prefs.AppPrefs;

/**
 * FTP job 2 on the browse screen, as a user does it: make a folder, rename, upload a picked file,
 * download to the chosen folder, delete, open a text file, stream a song, read the log. The server
 * is Apache FtpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpRemoteSiteTransfersTest {
    private FtpServer server;
    private ActivityController<FtpRemoteSiteActivity> controller;
    private FtpRemoteSiteActivity act;

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private int row(String name) {
        for (int i = 0; i < act.displayedFiles.size(); i++) {
            if (name.equals(((FtpFile) act.displayedFiles.get(i)).getName())) return i;
        }
        return -1;
    }

    private void listed(String name) throws InterruptedException { waitFor(() -> row(name) >= 0); }

    /** Long-presses a row and picks an entry of its menu (1 download, 2 rename, 3 delete). */
    private void menu(String name, int entry) {
        ListView list = (ListView) act.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(name), 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, entry, entry);
    }

    private static Dialog ok() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    @Test
    public void folderRenameUploadDownloadDeleteViewStreamLog() throws Exception {
        File home = Files.createTempDirectory("ftpjobs").toFile();
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(home, "song.mp3").toPath(), new byte[3000]);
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
        File local = Files.createTempDirectory("ftplocal").toFile();
        File outbox = new File(local, "outbox"), inbox = new File(local, "inbox");
        outbox.mkdirs();
        inbox.mkdirs();
        Files.write(new File(outbox, "note.txt").toPath(), "a note".getBytes("UTF-8"));

        controller = Robolectric.buildActivity(FtpRemoteSiteActivity.class).setup();
        act = controller.get();
        AppPrefs.setStringPref(act, act.uploadDirKey, outbox.getAbsolutePath());
        AppPrefs.setStringPref(act, act.downloadDirKey, inbox.getAbsolutePath());
        listed("hello.txt");

        ((FtpToolbarLayout) act.findViewById(R.id.toolbarLayout)).clickButton(15);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("photos");
        ok();
        listed("photos");
        assertTrue(new File(home, "photos").isDirectory());

        menu("photos", 2);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("pictures");
        ok();
        listed("pictures");
        assertTrue(new File(home, "pictures").isDirectory());

        ((FtpToolbarLayout) act.findViewById(R.id.toolbarLayout)).clickButton(16);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = (ListView) picker.findViewById(R.id.listview);
        waitFor(() -> {
            for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
                Object item = files.getAdapter().getItem(i);
                if (item instanceof FileItem && "note.txt".equals(((FileItem) item).name)) return ((FileItem) item).selected = true;
            }
            return false;
        });
        picker.findViewById(R.id.ok).performClick();
        ok();
        listed("note.txt");
        assertEquals("a note", new String(Files.readAllBytes(new File(home, "note.txt").toPath()), "UTF-8"));

        menu("hello.txt", 1);
        ok();
        waitFor(() -> new File(inbox, "hello.txt").length() == 5);

        menu("note.txt", 3);
        ok();
        waitFor(() -> row("note.txt") < 0);
        assertTrue(!new File(home, "note.txt").exists());

        ListView list = (ListView) act.findViewById(R.id.list);
        list.performItemClick(null, row("hello.txt"), 0);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertTrue(view.getData().getPath().endsWith("/hello.txt"));

        list.performItemClick(null, row("song.mp3"), 0);
        ok();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString().startsWith("http://127.0.0.1:") && play.getDataString().endsWith("/song.mp3"));

        act.showLog();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.ftp_menu_item_showlog), shadowOf(log).getTitle().toString());
    }
}
