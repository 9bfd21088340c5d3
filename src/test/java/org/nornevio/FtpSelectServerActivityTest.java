package org.nornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;

import ftp.FtpFile;

import ftp.command.FtpSettings;
import ftp.command.SessionHolder;
import shadows.ShadowHostInstrumentation;

/**
 * The saved FTP servers screen adds a server through the settings' basic tab, lists it,
 * connects to it (the browse screen gets its settings) and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpSelectServerActivityTest {
    /** Runs the main looper until the saved servers' load (on resume) has ended: its progress dialog closes. */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        RemoteSiteUi.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * From the start page's FTP client: Add saves a server through the settings
     * tabs, Edit corrects its password there, and Connect logs in with the edited server and lists
     * the files of its Folder (Apache FtpServer on 127.0.0.1).
     */
    @Test
    public void addEditAndConnectFromTheStartPage() throws Exception {
        File home = Files.createTempDirectory("ftplist").toFile();
        new File(home, "docs").mkdir();
        Files.write(new File(home, "docs/hello.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(home, "top.txt").toPath(), "top".getBytes("UTF-8"));
        int[] port = new int[1];
        FtpServer server = RemoteSiteUi.ftpServer(home, port);
        try {
            ActivityController<FtpSelectServerActivity> controller = openFromTheStartPage();
            FtpSelectServerActivity list = controller.get();
            idle();
            Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);

            list.findViewById(R.id.addServerBtn).performClick();
            FtpBasicSettingActivity basic = basicTab(list);
            ((EditText) basic.findViewById(R.id.addrServerEt)).setText("127.0.0.1");
            ((EditText) basic.findViewById(R.id.portServerEt)).setText(String.valueOf(port[0]));
            ((EditText) basic.findViewById(R.id.nameEt)).setText("alice");
            ((EditText) basic.findViewById(R.id.passwordEt)).setText("wrong");
            ((EditText) basic.findViewById(R.id.pathEt)).setText("/docs");
            basic.findViewById(R.id.saveBtn).performClick();
            controller.pause().resume();
            idle();
            spinner.setSelection(spinner.getCount() - 1);
            idle();

            list.findViewById(R.id.editServerBtn).performClick();
            basic = basicTab(list);
            assertEquals("wrong", ((EditText) basic.findViewById(R.id.passwordEt)).getText().toString());
            ((EditText) basic.findViewById(R.id.passwordEt)).setText("secret");
            basic.findViewById(R.id.saveBtn).performClick();
            assertTrue(basic.getParent().isFinishing()); // an edit closes the tabs
            controller.pause().resume();
            idle();
            spinner.setSelection(spinner.getCount() - 1);
            idle();

            list.findViewById(R.id.connectBtn).performClick();
            Intent browse = shadowOf(list).getNextStartedActivity();
            ActivityController<FtpRemoteSiteActivity> site = Robolectric.buildActivity(FtpRemoteSiteActivity.class, browse).setup();
            RemoteSiteUi.waitFor(() -> site.get().displayedFiles.size() == 1
                    && "hello.txt".equals(((FtpFile) site.get().displayedFiles.get(0)).getName()));
        } finally {
            ShadowHostInstrumentation.leaveScreens();
            server.stop();
        }
    }

    /** From the start page's FTP client, connected: the menu's Log shows the session's log, and Delete log empties it. */
    @Test
    public void logMenuShowsAndDeletesTheLog() throws Exception {
        File home = Files.createTempDirectory("ftplog").toFile();
        Files.write(new File(home, "top.txt").toPath(), "top".getBytes("UTF-8"));
        int[] port = new int[1];
        FtpServer server = RemoteSiteUi.ftpServer(home, port);
        try {
            ActivityController<FtpRemoteSiteActivity> site = connect(port[0]);
            RemoteSiteUi.waitFor(() -> site.get().displayedFiles.size() == 1);
            Menu menu = ((Toolbar) site.get().findViewById(R.id.toolBar)).getMenu();

            choose(menu, "Log");
            AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Log", shadowOf(log).getTitle().toString());
            assertTrue(shadowOf(log).getMessage().length() > 0);
            log.dismiss();
            choose(menu, "Delete log");
            RemoteSiteUi.ok();
            Dialog asked = ShadowDialog.getLatestDialog();
            choose(menu, "Log");
            assertTrue(ShadowDialog.getLatestDialog() == asked); // an empty log shows nothing
        } finally {
            ShadowHostInstrumentation.leaveScreens();
            server.stop();
        }
    }

    /** From the start page's FTP client: Add saves alice's server on this machine's port, and Connect opens its browse screen. */
    static ActivityController<FtpRemoteSiteActivity> connect(int port) throws Exception {
        ActivityController<FtpSelectServerActivity> controller = openFromTheStartPage();
        FtpSelectServerActivity list = controller.get();
        idle();
        list.findViewById(R.id.addServerBtn).performClick();
        FtpBasicSettingActivity basic = basicTab(list);
        ((EditText) basic.findViewById(R.id.addrServerEt)).setText("127.0.0.1");
        ((EditText) basic.findViewById(R.id.portServerEt)).setText(String.valueOf(port));
        ((EditText) basic.findViewById(R.id.nameEt)).setText("alice");
        ((EditText) basic.findViewById(R.id.passwordEt)).setText("secret");
        basic.findViewById(R.id.saveBtn).performClick();
        controller.pause().resume();
        idle();
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        return Robolectric.buildActivity(FtpRemoteSiteActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** The start page's FTP client: the popup's first row opens the saved servers screen. */
    private static ActivityController<FtpSelectServerActivity> openFromTheStartPage() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        StartPageActivityTest.scanned(page);
        page.findViewById(R.id.ftpserver_tv).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(FtpSelectServerActivity.class, shadowOf(page).getNextStartedActivity()).setup();
    }

    /** Taps the menu's item of this title. */
    private static void choose(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The settings tabs that the list's Add or Edit has just started, on their basic tab. */
    private static FtpBasicSettingActivity basicTab(FtpSelectServerActivity list) {
        Intent tabs = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpSettingTabActivity.class.getName(), tabs.getComponent().getClassName());
        return (FtpBasicSettingActivity) Robolectric.buildActivity(FtpSettingTabActivity.class, tabs).setup().get().getCurrentActivity();
    }

    @Test
    public void addListConnectDelete() throws Exception {
        ActivityController<FtpSelectServerActivity> controller = Robolectric.buildActivity(FtpSelectServerActivity.class).setup();
        FtpSelectServerActivity list = controller.get();
        idle();
        Spinner spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        int before = spinner.getCount();

        list.findViewById(R.id.addServerBtn).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpSettingTabActivity.class.getName(), add.getComponent().getClassName());
        FtpSettingTabActivity tabs = Robolectric.buildActivity(FtpSettingTabActivity.class, add).setup().get();
        FtpBasicSettingActivity basic = (FtpBasicSettingActivity) tabs.getCurrentActivity();
        ((EditText) basic.findViewById(R.id.addrServerEt)).setText("127.0.0.1");
        ((EditText) basic.findViewById(R.id.portServerEt)).setText("2121");
        ((EditText) basic.findViewById(R.id.nameEt)).setText("alice");
        ((EditText) basic.findViewById(R.id.passwordEt)).setText("secret");
        basic.findViewById(R.id.saveBtn).performClick();
        // a new server goes on to the advanced tab
        assertTrue(tabs.getCurrentActivity() instanceof FtpAdavancedSettingActivity);

        controller.pause().resume();
        idle();
        assertEquals(before + 1, spinner.getCount());
        spinner.setSelection(before);
        idle();
        list.findViewById(R.id.connectBtn).performClick();
        Intent browse = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpRemoteSiteActivity.class.getName(), browse.getComponent().getClassName());
        FtpSettings s = SessionHolder.getInstance().settings;
        assertEquals("127.0.0.1:2121 alice", s.getHost() + ":" + s.getPort() + " " + s.getUsername());

        list = Robolectric.buildActivity(FtpSelectServerActivity.class).setup().get();
        idle();
        spinner = (Spinner) list.findViewById(R.id.serverListSpn);
        spinner.setSelection(before);
        list.findViewById(R.id.delServerBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(before, spinner.getCount());
    }
}
