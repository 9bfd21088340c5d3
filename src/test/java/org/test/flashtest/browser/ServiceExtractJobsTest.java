package org.test.flashtest.browser;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.serviceback.InputPasswordZ7V2Activity;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import prefs.StoragePaths;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Archives extracted by the archive service as a user reaches them: start page > internal storage > a
 * folder, a tap on the archive (after the one-time unzip guide), OK in the extract dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExtractJobsTest {

    /** Intents of the activities the app started, in order. */
    private final List<Intent> started = new ArrayList<>();

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private Intent next(Class<?> activity) throws Exception {
        waitFor(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
            return started.stream().anyMatch(i -> activity.getName().equals(i.getComponent().getClassName()));
        });
        return started.stream().filter(i -> activity.getName().equals(i.getComponent().getClassName())).findFirst().get();
    }

    private static void tap(FileBrowserActivity b, String name) throws Exception {
        waitFor(() -> b.listAdapter.items.stream().anyMatch(i -> i.name.equals(name)));
        for (int i = 0; i < b.listAdapter.items.size(); i++) {
            if (b.listAdapter.items.get(i).name.equals(name)) {
                int pos = i + b.listView.getHeaderViewsCount();
                b.listView.performItemClick(null, pos, pos);
            }
        }
    }

    /** Start page > internal storage > the folder holding the archive > a tap on it > OK: the folder. */
    private File extract(String name, byte[] archive) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, name).toPath(), archive);
        extract(open(dir), name);
        return dir;
    }

    /** Start page > internal storage > the folder: the browser showing it. */
    private static FileBrowserActivity open(File dir) throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        start.findViewById(R.id.sdcard_layout).performClick();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        tap(b, dir.getName());
        waitFor(() -> dir.equals(b.currentDir));
        return b;
    }

    /** A tap on the archive in the browser's folder > OK in the extract dialog. */
    private static void extract(FileBrowserActivity b, String name) throws Exception {
        tap(b, name);
        // The first extraction of the app's life shows the unzip guide once; the user reads it and taps again.
        Intent[] guide = new Intent[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                || (guide[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (guide[0] != null) {
            Robolectric.buildActivity(HelpUseGuideAct.class, guide[0]).setup();
            Thread.sleep(1100); // the browser opens one file per second
            tap(b, name);
        }
        // ready when it names the folder it will create, as the user sees before tapping OK
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folderCreateChkbx)).getText().toString().contains(File.separator));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    /** A tar.bz2 (a tar of docs/note.txt) comes out with its files. */
    @Test
    public void extractsATarBz2() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write('B');
        bytes.write('Z');
        try (TarOutputStream tar = new TarOutputStream(new CBZip2OutputStream(bytes))) {
            TarEntry e = new TarEntry("docs/note.txt");
            e.setSize(5);
            tar.putNextEntry(e);
            tar.write("hello".getBytes("UTF-8"));
            tar.closeEntry();
        }
        File dir = extract("notes.tar.bz2", bytes.toByteArray());
        File note = new File(dir, "notes/docs/note.txt");
        waitFor(() -> note.length() == 5);
    }

    /**
     * A .bz2 cut short, and a .tar.bz2 whose tar is cut short, end as Error, not Done; the latter leaves
     * no unpacked tar behind in the app's temporary folder.
     */
    @Test
    public void cutShortBz2EndsInError() throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(tar)) {
            TarEntry e = new TarEntry("note.txt");
            e.setSize(5000);
            out.putNextEntry(e);
            out.write(new byte[5000]);
            out.closeEntry();
        }
        ByteArrayOutputStream bz = new ByteArrayOutputStream();
        bz.write('B');
        bz.write('Z');
        try (CBZip2OutputStream out = new CBZip2OutputStream(bz)) {
            out.write(tar.toByteArray(), 0, 1500);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "cut.bz2").toPath(), Arrays.copyOf(bz.toByteArray(), bz.size() - 20));
        Files.write(new File(dir, "cut.tar.bz2").toPath(), bz.toByteArray());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Predicate<String> shown = text -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        FileBrowserActivity b = open(dir);
        extract(b, "cut.bz2");
        waitFor(() -> shown.test("cut.bz2 (Error)") || shown.test("cut.bz2 (Done)"));
        assertTrue(shown.test("cut.bz2 (Error)"));
        Thread.sleep(1100); // the browser opens one file per second
        extract(b, "cut.tar.bz2");
        waitFor(() -> shown.test("cut.tar.bz2 (Error)") || shown.test("cut.tar.bz2 (Done)"));
        assertTrue(shown.test("cut.tar.bz2 (Error)"));
        assertFalse(new File(StoragePaths.tempDeleteDir, "cut.tar").exists());
    }

    /**
     * The job manager that opens after OK shows the archive's entry count as the total while the work runs:
     * a 7z of 120 files (7-Zip wrote them, the last 95 encrypted) stops after the first 25 to ask for the password.
     */
    @Test
    public void jobManagerShowsTheArchivesEntryCount() throws Exception {
        byte[] archive;
        try (InputStream in = getClass().getResourceAsStream("/archives/tail-locked.7z")) {
            archive = in.readAllBytes();
        }
        extract("files.7z", archive);
        UnZipWorkingMgrDialog mgr = Robolectric.buildActivity(UnZipWorkingMgrDialog.class, next(UnZipWorkingMgrDialog.class)).setup().get();
        next(InputPasswordZ7V2Activity.class);
        ListView list = mgr.findViewById(R.id.workingList);
        // the row as the list draws it now
        Callable<String> row = () -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fileAllTitle)).getText().toString();
        waitFor(() -> list.getAdapter().getCount() == 1 && row.call().startsWith("[25/"));
        assertEquals("[25/120]", row.call().split(" ")[0]);
    }

    /**
     * While a zip of many files comes out in the background, its notification, applied as the shade
     * applies it, shows the archive's name, the progress line with a file's name and a bar at the percent shown.
     */
    @Test
    public void notificationShowsTheRunningJob() throws Exception {
        // the service re-posts its notification at most every half second, so the job must outlast that
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < 50000; i++) {
                zip.putNextEntry(new ZipEntry("f" + i + ".txt"));
                zip.write(new byte[1]);
            }
        }
        extract("many.zip", bytes.toByteArray());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        FrameLayout shade = new FrameLayout(RuntimeEnvironment.getApplication());
        View[] view = new View[1];
        waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(200);
            if (n == null) return false;
            view[0] = n.contentView.apply(RuntimeEnvironment.getApplication(), shade);
            return ((TextView) view[0].findViewById(R.id.notificationFileOneInfo)).getText().toString().matches("\\[\\d+/50000\\] \\d+% f\\d+\\.txt");
        });
        assertEquals("many.zip", ((TextView) view[0].findViewById(R.id.notificationTitleText)).getText().toString());
        String info = ((TextView) view[0].findViewById(R.id.notificationFileOneInfo)).getText().toString();
        assertEquals(Integer.parseInt(info.split(" ")[1].replace("%", "")),
                ((ProgressBar) view[0].findViewById(R.id.notificationFileOneProgressBar)).getProgress());
    }

    /**
     * Once a background extract ends its ongoing notification goes and its result stays, for an
     * Error (a broken .zip) as for Done, and the job started afterwards shows the ongoing one again.
     */
    @Test
    public void notificationGoesWhenTheJobEnds() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "broken.zip").toPath(), "not a zip".getBytes("UTF-8"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < 20000; i++) {
                zip.putNextEntry(new ZipEntry("f" + i + ".txt"));
                zip.write(new byte[1]);
            }
        }
        Files.write(new File(dir, "many.zip").toPath(), bytes.toByteArray());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // the ongoing notification is gone and the result notification reads the text
        Predicate<String> ended = text -> shadowOf(nm).getNotification(200) == null
                && shadowOf(nm).getAllNotifications().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
        FileBrowserActivity b = open(dir);
        extract(b, "broken.zip");
        waitFor(() -> ended.test("broken.zip (Error)"));
        Thread.sleep(1100); // the browser opens one file per second
        extract(b, "many.zip");
        waitFor(() -> shadowOf(nm).getNotification(200) != null);
        waitFor(() -> ended.test("many.zip (Done)"));
    }
}
