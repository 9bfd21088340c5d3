package org.lorvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.nornevio.RemoteSiteUi.menu;
import static org.nornevio.RemoteSiteUi.ok;
import static org.nornevio.RemoteSiteUi.filterStepsThroughMatches;
import static org.nornevio.RemoteSiteUi.pick;
import static org.nornevio.RemoteSiteUi.type;
import static org.nornevio.RemoteSiteUi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevio.FtpToolbarLayout;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import model.WebDavFile;
import shadows.ShadowHostInstrumentation;

/**
 * On the browse screen, as a user does it against Tomcat's WebdavServlet on
 * 127.0.0.1: connect and list, make a folder, rename it, upload a picked file, download to the
 * download folder, delete, download and open a text file, stream a song.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavRemoteSiteActivityTest {
    private Tomcat server;
    private ActivityController<WebDavRemoteSiteActivity> controller;
    private WebDavRemoteSiteActivity act;

    @After
    public void stop() throws Exception {
        ShadowHostInstrumentation.leaveScreens();
        if (server != null) server.stop();
    }

    private int row(String name) {
        for (int i = 0; i < act.selectedItems.size(); i++) {
            if (name.equals(((WebDavFile) act.selectedItems.get(i)).getName())) return i;
        }
        return -1;
    }

    /** Starts Tomcat's WebdavServlet on 127.0.0.1 over a new empty folder, which it returns. */
    private File serve() throws Exception {
        File dir = Files.createTempDirectory("davjobs").toFile(), root = new File(dir, "root");
        root.mkdirs();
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
        return root;
    }

    @Test
    public void browseAndTransfer() throws Exception {
        // the upload picker opens on the storage root; downloads go to its Temp folder
        File root = serve(), local = Environment.getExternalStorageDirectory();
        byte[] song = new byte[3000];
        for (int i = 0; i < song.length; i++) song[i] = (byte) i;
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(local, "note.txt").toPath(), "a note".getBytes("UTF-8"));
        controller = WebDavSelectServerActivityTest.connect("http://127.0.0.1:" + server.getConnector().getLocalPort());
        act = controller.get();
        FtpToolbarLayout toolbar = (FtpToolbarLayout) act.findViewById(R.id.toolbarLayout);
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> row("hello.txt") >= 0);
        assertEquals(View.GONE, act.findViewById(R.id.emptyView).getVisibility()); // the root's one file, no parent link
        Files.write(new File(root, "song.mp3").toPath(), song); // listed when the new folder reloads the list

        toolbar.clickButton(15);
        type("photos");
        waitFor(() -> row("photos") >= 0 && new File(root, "photos").isDirectory());
        menu(list, row("photos"), 2);
        type("pictures");
        waitFor(() -> row("pictures") >= 0 && new File(root, "pictures").isDirectory());

        toolbar.clickButton(16);
        Dialog picker = ShadowDialog.getLatestDialog();
        pick((ListView) picker.findViewById(R.id.listview), "note.txt", true);
        picker.findViewById(R.id.ok).performClick();
        ok();
        waitFor(() -> row("note.txt") >= 0);
        assertEquals("a note", new String(Files.readAllBytes(new File(root, "note.txt").toPath()), "UTF-8"));

        menu(list, row("hello.txt"), 1);
        ok();
        waitFor(() -> new File(local, "Temp/hello.txt").length() == 5);

        menu(list, row("note.txt"), 3);
        ok();
        waitFor(() -> row("note.txt") < 0);
        assertFalse(new File(root, "note.txt").exists());

        list.performItemClick(null, row("hello.txt"), 0);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertTrue(shadowOf(act).getNextStartedActivity().getData().getPath().endsWith("/hello.txt"));

        list.performItemClick(null, row("song.mp3"), 0);
        ok();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString().startsWith("http://127.0.0.1:") && play.getDataString().endsWith("/song.mp3"));
        try (InputStream in = new URL(play.getDataString()).openStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
    }

    /** A tap on a file after the server went away closes the download dialog and tells that the file could not be downloaded. */
    @Test
    public void failedDownloadClosesItsDialog() throws Exception {
        File root = serve();
        Files.write(new File(root, "gone.txt").toPath(), "gone".getBytes("UTF-8"));
        controller = WebDavSelectServerActivityTest.connect("http://127.0.0.1:" + server.getConnector().getLocalPort());
        act = controller.get();
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> row("gone.txt") >= 0);
        server.stop();
        server.destroy(); // frees the port, so the download's request is refused
        server = null;

        list.performItemClick(null, row("gone.txt"), 0);
        assertTrue(act.cmdProgressDialog.isShowing());
        waitFor(() -> act.getString(R.string.error_file_downloading).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(act.cmdProgressDialog);
    }

    /** From the start page to the WebDAV browser, Filter with three matches: each tap on the Next control beside the box jumps to the next match, and after the last back to the first. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void nextControlStepsThroughMatchesAndWraps() throws Exception {
        File root = serve();
        for (int i = 10; i < 80; i++) Files.write(new File(root, "a" + i + (i % 20 == 0 ? "zebra" : "") + ".txt").toPath(), new byte[1]);
        controller = WebDavSelectServerActivityTest.connect("http://127.0.0.1:" + server.getConnector().getLocalPort());
        act = controller.get();
        waitFor(() -> row("a60zebra.txt") >= 0);
        filterStepsThroughMatches(act, this::row, want -> true);
    }

    /** Three folders deep in the WebDAV browser, each tap on ".." goes up one level, and the path bar follows; the root shows no "..". */
    @Test
    public void parentLinkGoesUpOneLevelPerTap() throws Exception {
        File root = serve();
        new File(root, "box/one/two").mkdirs();
        Files.write(new File(root, "box/a.txt").toPath(), new byte[1]);
        Files.write(new File(root, "box/one/x.txt").toPath(), new byte[1]);
        controller = WebDavSelectServerActivityTest.connect("http://127.0.0.1:" + server.getConnector().getLocalPort());
        act = controller.get();
        ListView list = (ListView) act.findViewById(R.id.list);
        LinearLayout bar = (LinearLayout) act.findViewById(R.id.pathContainerLayout);
        for (String folder : new String[] {"box", "one", "two"}) {
            waitFor(() -> row(folder) >= 0);
            list.performItemClick(null, row(folder), 0);
        }
        waitFor(() -> row("..") == 0 && act.selectedItems.size() == 1);
        // each tap: a row only the folder above holds, and that folder as the path bar's last crumb
        for (String[] up : new String[][] {{"x.txt", "one"}, {"a.txt", "box"}, {"box", "/"}}) {
            list.performItemClick(null, row(".."), 0);
            waitFor(() -> row(up[0]) >= 0 && up[1].equals(((TextView) bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.nameTv)).getText().toString()));
        }
        assertEquals(-1, row(".."));
    }
}
