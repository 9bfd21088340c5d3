package org.test.flashtest;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.dalvero.zipperplus7v2.R;
import org.ftp.FTPServerControlActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.FileBrowserPreference;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.util.ClickUtil;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;

import app.filelist3.TimelineAdapter;
import settings.AppSettings;
import shadows.ShadowHostInstrumentation;
import shell.RootShellManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start page shows its dashboard, drawer and popups, and its commands
 * open their screens, exit and show the app info (the other commands: StartPageCommandsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class StartPageActivityTest {

    public static StartPageActivity start() throws Exception {
        return start(R.id.funItem_Layout);
    }

    /** The start page, once the dashboard's page (the one that holds the view page) is built. */
    static StartPageActivity start(int page) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device has its primary external storage; Environment.isExternalStorageManager() reads it.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        final StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // the dashboard's page is built once the background storage scan is done
        waitFor(() -> activity.findViewById(page) != null);
        // ClickUtil keeps the last click's time in a static field that an earlier test's clock has set.
        ClickUtil.globalSingleLastClickTime = 0;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Robolectric draws no frames: the drawer slides as a device's frames call its computeScroll. */
    public static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** The tools button opens the drawer with its tools; back closes it, a second back leaves the app. */
    @Test
    public void toolsOpenTheDrawerAndBackClosesItThenExits() throws Exception {
        StartPageActivity activity = start();
        activity.findViewById(R.id.funItem_Layout).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        slide(drawer);
        final ListView tools = activity.findViewById(R.id.drawerListView);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START) && tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        newProcess();
    }

    /** On a device the exit ends the process; later tests start with the root shell a new process has. */
    static void newProcess() throws Exception {
        Constructor<RootShellManager> make = RootShellManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        Field instance = RootShellManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, make.newInstance());
    }

    /** The about entry shows the app-info box, with the app's version. */
    @Test
    public void aboutShowsTheAppInfoBox() throws Exception {
        StartPageActivity activity = start();
        activity.findViewById(R.id.about_tv).performClick();
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(box);
        TextView msg = box.findViewById(R.id.messageTv);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("Version " + version, msg.getText().toString());
    }

    /** The dashboard shows the storage with its figures once storage access is granted and the scan is done. */
    public static void scanned(StartPageActivity activity) throws Exception {
        final String label = activity.getString(R.string.startpage_sdcard);
        final TextView sdcard = activity.findViewById(R.id.sdcard_tv);
        waitFor(() -> sdcard.getText().toString().startsWith(label) && sdcard.getText().length() > label.length());
    }

    /** The storage figure is the shared storage's, the application figure the apps' data storage's. */
    @Test
    public void dashboardShowsStorage() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4000, 1000, 1000);
        StartPageActivity activity = start();
        scanned(activity);
        final TextView app = activity.findViewById(R.id.app_tv);
        waitFor(() -> app.getText().toString().endsWith(" 75%"));
        assertTrue(((TextView) activity.findViewById(R.id.sdcard_tv)).getText().toString().endsWith(" 50%"));
    }

    /** Once the storages are scanned, the FTP button's popup opens the FTP server screen. */
    @Test
    public void ftpPopupOpensTheServerScreen() throws Exception {
        StartPageActivity activity = start();
        scanned(activity);
        activity.findViewById(R.id.ftpserver_tv).performClick();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 1, 1);
        assertEquals(FTPServerControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap on "system info" opens that screen. */
    @Test
    public void systemInfoCommandOpensItsScreen() throws Exception {
        StartPageActivity activity = start();
        activity.findViewById(R.id.systeminfo_tv).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SystemInfoAct.class.getName(), next.getComponent().getClassName());
    }

    /** Settings > File browser > start screen "File browser": the next start opens the browser at the home folder. */
    @Test
    public void startScreenSettingOpensBrowserAtHomeFolder() throws Exception {
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class).setup().get();
        hub.onPreferenceClick(hub.findPreference("pref_filebrowser_screen"));
        FileBrowserPreference settings = Robolectric.buildActivity(FileBrowserPreference.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference("fb_start_screen")).setValue("1");
        StartPageActivity activity = start();
        // The storage scan runs in the background before the browser opens.
        Intent next = shadowOf(activity).getNextStartedActivity();
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
        assertEquals(AppSettings.getInstance().homeDir, next.getStringExtra("startpath"));
    }

    /** Taps the toolbar's overflow button (More options), then the entry titled so; gives the entries' titles. */
    static String overflow(StartPageActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolBar)).getMenu();
        menu.performIdentifierAction(R.id.menu_setting_submenu, 0);
        SubMenu more = menu.findItem(R.id.menu_setting_submenu).getSubMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < more.size(); i++) titles.append(more.getItem(i).getTitle()).append(';');
        for (int i = 0; i < more.size(); i++) {
            if (title.equals(more.getItem(i).getTitle().toString())) more.performIdentifierAction(more.getItem(i).getItemId(), 0);
        }
        return titles.toString();
    }

    /** The overflow button holds the commands, named in words; Settings opens the settings. */
    @Test
    public void overflowMenuOpensTheSettings() throws Exception {
        StartPageActivity activity = start();
        assertEquals("Check for updates;About this app;Help;Search media files;Settings;", overflow(activity, "Settings"));
        assertEquals(AllPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings > Text viewer shows the viewer's font size, 14 by default, and its colours in the swatches. */
    @Test
    public void textViewerSettingsShowTheDefaultFontSizeAndColours() throws Exception {
        StartPageActivity activity = start();
        overflow(activity, "Settings");
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        hub.onPreferenceClick(hub.findPreference("pref_textviewer_screen"));
        ActTextPreference text = Robolectric.buildActivity(ActTextPreference.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        assertEquals(" *14", text.findPreference("pref_font_size").getSummary().toString());
        AppSettings s = AppSettings.getInstance();
        String[] keys = {"pref_font_textcolor", "pref_back_textcolor", "pref_font_highlightcolor", "pref_underline_color"};
        int[] viewer = {s.fontColor, s.backColor, s.highlightColor, s.underlineColor};
        for (int i = 0; i < keys.length; i++) {
            View row = text.findPreference(keys[i]).getView(null, text.getListView());
            assertEquals(keys[i], viewer[i], ((ColorDrawable) row.findViewById(R.id.pref_colorimgview).getBackground()).getColor());
        }
    }

    /** The favorites entry is labelled; its popup's first favorite (Photo) opens in the browser. */
    @Test
    public void favoritesEntryIsLabelledAndOpensAFavorite() throws Exception {
        StartPageActivity activity = start();
        scanned(activity);
        TextView favorites = activity.findViewById(R.id.favoriate_tv);
        assertEquals("Favorites", favorites.getText().toString());
        favorites.performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals(ScrollMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Switching the recent files on shows the reload button with its icon. */
    @Test
    public void recentFilesSwitchShowsTheReloadButton() throws Exception {
        StartPageActivity activity = start();
        activity.findViewById(R.id.recentSWitch).performClick();
        ImageView reload = activity.findViewById(R.id.recent_reload_iv);
        assertTrue(reload.isShown() && reload.getDrawable() != null);
    }

    /** The recent files, once switched on, are on and listed again when the start page is opened anew. */
    @Test
    public void recentFilesSwitchStaysOnWhenTheStartPageOpensAgain() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, "note.txt").toPath(), "hello".getBytes());
        StartPageActivity first = start();
        first.findViewById(R.id.recentSWitch).performClick();
        RecyclerView shown = first.findViewById(R.id.recentRv);
        waitFor(() -> shown.getAdapter().getItemCount() > 0);
        ShadowHostInstrumentation.leaveScreens();
        StartPageActivity activity = start();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.recentSWitch)).isChecked());
        RecyclerView recent = activity.findViewById(R.id.recentRv);
        waitFor(() -> recent.isShown() && recent.getAdapter().getItemCount() > 0);
    }

    /** Two files copied into a folder together, with the same time, are both listed among the recent files. */
    @Test
    public void recentFilesListBothFilesOfTheSameTime() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        long copied = System.currentTimeMillis() / 1000 * 1000 - 60000;
        for (String name : new String[] {"a.txt", "b.txt"}) {
            File file = new File(dcim, name);
            Files.write(file.toPath(), "hello".getBytes());
            file.setLastModified(copied);
        }
        StartPageActivity activity = start();
        activity.findViewById(R.id.recentSWitch).performClick();
        RecyclerView recent = activity.findViewById(R.id.recentRv);
        waitFor(() -> ((TimelineAdapter) recent.getAdapter()).getImageCount() > 0);
        assertEquals(2, ((TimelineAdapter) recent.getAdapter()).getImageCount());
    }

    /** A long press on a recent file starts select mode, whose commands are named in words; one opens its folder. */
    @Test
    public void recentFileSelectModeNamesItsCommands() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        Files.write(new File(dcim, "note.txt").toPath(), "hello".getBytes());
        StartPageActivity activity = start();
        activity.findViewById(R.id.recentSWitch).performClick();
        RecyclerView recent = activity.findViewById(R.id.recentRv);
        waitFor(() -> recent.getAdapter().getItemCount() > 0);
        recent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        recent.layout(0, 0, 480, recent.getMeasuredHeight());
        ((View) recent.findViewById(R.id.titleTv).getParent()).performLongClick();
        Menu menu = activity.actionMode.getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(';');
        assertEquals("Select all;Details;Send;Open its folder;Copy;Move;Delete;", titles.toString());
        menu.performIdentifierAction(R.id.menu_open_filepos, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(dcim.getAbsolutePath(), next.getStringExtra("startpath"));
        assertEquals("note.txt", next.getStringExtra("file_to_focus"));
    }
}
