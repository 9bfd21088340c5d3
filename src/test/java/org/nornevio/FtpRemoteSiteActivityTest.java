package org.nornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.nornevio.RemoteSiteUi.menu;
import static org.nornevio.RemoteSiteUi.ok;
import static org.nornevio.RemoteSiteUi.pick;
import static org.nornevio.RemoteSiteUi.press;
import static org.nornevio.RemoteSiteUi.type;
import static org.nornevio.RemoteSiteUi.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageToolsTest.assertOnScreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ftp.FtpFile;
import shadows.ShadowHostInstrumentation;

/**
 * On the browse screen, connected from the start page, as a user does it against Apache FtpServer on 127.0.0.1: log in
 * and list, make a folder, rename, upload a file picked in SelectFileBrowserDialog, download to a
 * folder chosen in CmdBrowserDialog, delete, open a text file, stream a song, read the log.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpRemoteSiteActivityTest {
    private FtpServer server;
    private ActivityController<FtpRemoteSiteActivity> controller;
    private FtpRemoteSiteActivity act;

    @After
    public void stop() {
        ShadowHostInstrumentation.leaveScreens();
        if (server != null) server.stop();
    }

    /** The names the list draws, or only those drawn in the filter's gold. */
    private static List<String> names(ListView list, boolean gold) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.file_name);
            if (!gold || name.getCurrentTextColor() == 0xFFC0AA2C) names.add(name.getText().toString());
        }
        return names;
    }

    private int row(String name) {
        for (int i = 0; i < act.displayedFiles.size(); i++) {
            if (name.equals(((FtpFile) act.displayedFiles.get(i)).getName())) return i;
        }
        return -1;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void browseAndTransfer() throws Exception {
        // the upload picker opens on the storage root; downloads go below its Temp folder
        File home = Files.createTempDirectory("ftpjobs").toFile(), local = Environment.getExternalStorageDirectory();
        File inbox = new File(local, "Temp/inbox");
        inbox.mkdirs();
        Files.write(new File(home, "hello.txt").toPath(), "hello".getBytes("UTF-8"));
        Files.write(new File(home, "song.mp3").toPath(), new byte[3000]);
        Files.write(new File(local, "note.txt").toPath(), "a note".getBytes("UTF-8"));
        int[] port = new int[1];
        server = RemoteSiteUi.ftpServer(home, port);

        controller = FtpSelectServerActivityTest.connect(port[0]);
        act = controller.get();
        FtpToolbarLayout toolbar = (FtpToolbarLayout) act.findViewById(R.id.toolbarLayout);
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> row("hello.txt") >= 0);

        toolbar.clickButton(15);
        type("photos");
        waitFor(() -> row("photos") >= 0 && new File(home, "photos").isDirectory());
        menu(list, row("photos"), 2);
        type("pictures");
        waitFor(() -> row("pictures") >= 0 && new File(home, "pictures").isDirectory());

        toolbar.clickButton(16);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = (ListView) picker.findViewById(R.id.listview);
        pick(files, "note.txt", true);
        View[] noteRow = new View[1]; // the file's row is drawn in the picker, whose list takes the room to its foot
        waitFor(() -> {
            for (int i = 0; i < files.getChildCount(); i++) {
                if ("note.txt".equals(((TextView) files.getChildAt(i).findViewById(R.id.file_name)).getText().toString())) noteRow[0] = files.getChildAt(i);
            }
            return noteRow[0] != null;
        });
        assertOnScreen(noteRow[0]);
        assertEquals(((View) files.getParent()).getHeight(), files.getBottom());
        picker.findViewById(R.id.ok).performClick();
        ok();
        waitFor(() -> row("note.txt") >= 0);
        assertEquals("a note", new String(Files.readAllBytes(new File(home, "note.txt").toPath()), "UTF-8"));

        menu(list, row("hello.txt"), 1);
        press(AlertDialog.BUTTON_NEUTRAL);
        Dialog folders = ShadowDialog.getLatestDialog();
        pick((GridView) folders.findViewById(R.id.gridview), "inbox", false);
        shadowOf(Looper.getMainLooper()).idle();
        folders.findViewById(R.id.ok).performClick();
        ok();
        waitFor(() -> new File(inbox, "hello.txt").length() == 5);

        menu(list, row("note.txt"), 3);
        ok();
        waitFor(() -> row("note.txt") < 0);
        assertFalse(new File(home, "note.txt").exists());

        list.performItemClick(null, row("hello.txt"), 0);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertTrue(shadowOf(act).getNextStartedActivity().getData().getPath().endsWith("/hello.txt"));

        list.performItemClick(null, row("song.mp3"), 0);
        ok();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString().startsWith("http://127.0.0.1:") && play.getDataString().endsWith("/song.mp3"));

        act.showLog();
        assertEquals(act.getString(R.string.ftp_menu_item_showlog), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    /** From the start page to the FTP browser, Filter on a long listing: typing a name marks only the rows whose names hold it, and the list jumps to the first. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void filterMarksMatchesAndScrollsToTheFirst() throws Exception {
        File home = Files.createTempDirectory("ftpfilter").toFile();
        for (int i = 10; i < 40; i++) Files.write(new File(home, "a" + i + ".txt").toPath(), new byte[1]);
        Files.write(new File(home, "zebra.txt").toPath(), new byte[1]);
        Files.write(new File(home, "zebra2.txt").toPath(), new byte[1]);
        int[] port = new int[1];
        server = RemoteSiteUi.ftpServer(home, port);
        controller = FtpSelectServerActivityTest.connect(port[0]);
        act = controller.get();
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> row("zebra2.txt") >= 0);

        act.findViewById(R.id.filterIv).performClick();
        ((TextView) act.findViewById(R.id.filterEd)).setText("ZEBRA");
        int first = Math.min(row("zebra.txt"), row("zebra2.txt"));
        waitFor(() -> list.getFirstVisiblePosition() > 0 && list.getFirstVisiblePosition() <= first && first <= list.getLastVisiblePosition());
        for (int i = 0; i < act.displayedFiles.size(); i++) {
            FtpFile f = (FtpFile) act.displayedFiles.get(i);
            assertEquals(f.getName(), f.getName().startsWith("zebra"), f.highlighted);
        }
    }

    /** From the start page to the FTP browser, Filter with three matches: each tap on the Next control beside the box jumps to the next match, and after the last back to the first. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void nextControlStepsThroughMatchesAndWraps() throws Exception {
        File home = Files.createTempDirectory("ftpnext").toFile();
        for (int i = 10; i < 80; i++) Files.write(new File(home, "a" + i + (i % 20 == 0 ? "zebra" : "") + ".txt").toPath(), new byte[1]);
        int[] port = new int[1];
        server = RemoteSiteUi.ftpServer(home, port);
        controller = FtpSelectServerActivityTest.connect(port[0]);
        act = controller.get();
        waitFor(() -> row("a60zebra.txt") >= 0);
        RemoteSiteUi.filterStepsThroughMatches(act, this::row, want -> act.selectedPosition == want);
    }

    /** From the start page to the FTP browser, Filter: the folder Next went to is drawn gold, and once the filter is closed no name is, there or in the folder then opened. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void closingTheFilterLeavesNoFolderGold() throws Exception {
        File home = Files.createTempDirectory("ftpgold").toFile();
        for (int i = 10; i < 60; i++) new File(home, (i < 30 ? "b" : "zebra/e") + i).mkdirs();
        new File(home, "azebra").mkdir();
        int[] port = new int[1];
        server = RemoteSiteUi.ftpServer(home, port);
        controller = FtpSelectServerActivityTest.connect(port[0]);
        act = controller.get();
        ListView list = (ListView) act.findViewById(R.id.list);
        waitFor(() -> names(list, false).contains("azebra"));

        act.findViewById(R.id.filterIv).performClick();
        ((TextView) act.findViewById(R.id.filterEd)).setText("zebra");
        waitFor(() -> names(list, true).equals(Arrays.asList("azebra")));
        act.findViewById(R.id.filterMoveLayout).performClick();
        waitFor(() -> names(list, true).equals(Arrays.asList("zebra")));
        act.findViewById(R.id.filterIv).performClick();
        waitFor(() -> !((FtpFile) act.displayedFiles.get(row("zebra"))).highlighted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), names(list, true));

        int at = row("zebra"); // the same row of the folder opened, scrolled to
        list.performItemClick(null, at, 0);
        waitFor(() -> row("e59") >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the list's scroll restore ends before the user scrolls
        list.setSelection(at);
        waitFor(() -> names(list, false).contains(((FtpFile) act.displayedFiles.get(at)).getName()));
        assertEquals(Arrays.asList(), names(list, true));
    }

    /** From the start page to the FTP browser, Filter "docs" on one screen: each Next moves the gold to the next matching folder and wraps, a word matching nothing leaves no gold, nor does opening another folder with the filter open. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void nextMovesTheGoldOnScreenAndNoStaleGoldStays() throws Exception {
        File home = Files.createTempDirectory("ftpnextgold").toFile();
        for (String name : new String[] {"adocs", "b", "cdocs/p1", "cdocs/p2", "cdocs/p3", "cdocs/p4", "ddocs", "e", "fdocs"}) new File(home, name).mkdirs();
        Files.write(new File(home, "hdocs.txt").toPath(), new byte[1]);
        int[] port = new int[1];
        server = RemoteSiteUi.ftpServer(home, port);
        controller = FtpSelectServerActivityTest.connect(port[0]);
        act = controller.get();
        ListView list = (ListView) act.findViewById(R.id.list);
        TextView box = (TextView) act.findViewById(R.id.filterEd);
        View next = act.findViewById(R.id.filterMoveLayout);
        waitFor(() -> names(list, false).containsAll(Arrays.asList("adocs", "fdocs", "hdocs.txt")));

        act.findViewById(R.id.filterIv).performClick();
        box.setText("docs");
        waitFor(() -> names(list, true).equals(Arrays.asList("adocs")));
        box.setText("nothing");
        waitFor(() -> names(list, true).isEmpty());
        box.setText("docs");
        waitFor(() -> names(list, true).equals(Arrays.asList("adocs")));
        for (String gold : new String[] {"cdocs", "ddocs", "fdocs", "", "adocs", "cdocs"}) { // hdocs.txt matches too, but only folders are drawn gold
            next.performClick();
            waitFor(() -> names(list, true).equals(gold.isEmpty() ? Arrays.asList() : Arrays.asList(gold)));
        }
        list.performItemClick(null, row("cdocs"), 0);
        waitFor(() -> names(list, false).contains("p4"));
        assertEquals(Arrays.asList(), names(list, true));
        next.performClick(); // the old folder's next match was its row 3
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(), names(list, true));
    }
}
