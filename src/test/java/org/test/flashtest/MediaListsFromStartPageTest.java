package org.test.flashtest;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevio.RemoteSiteUi;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.pref.ThemePreferences;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

import adapters.FileListAdapter;
import images.TestImages;
import model.FileItem;
import prefs.AppPrefs;
import searchconfig.SearchConfigLoader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** The media lists and the Search tab's name search and media page, from the start page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class MediaListsFromStartPageTest {

    /** A picture in a folder of the internal storage. */
    private static File picture(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        return TestImages.png(dir, name, 40, 30, Color.RED);
    }

    /** Start page > internal storage > the toolbar's Search tab. */
    private static SearchActivity searchTab() throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.sdcard_layout).performClick();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, shadowOf(page).getNextStartedActivity()).setup().get();
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().searchButton.performClick();
        waitFor(() -> main.getCurrentActivity() instanceof SearchActivity);
        return (SearchActivity) main.getCurrentActivity();
    }

    /** The row of this name in the media list, laid out on a 480 x 800 screen. */
    private static View row(RecyclerView rows, String name) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        FileListAdapter adapter = (FileListAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (name.equals(((FileItem) adapter.getItems().get(i)).name)) return rows.findViewHolderForAdapterPosition(i).itemView;
        }
        throw new AssertionError(name);
    }

    private static int count(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** White start page > Photos: the folders' rows are on the screen (a row was a screen high, the path bar's buttons had no word), the folder shows its count, the photo its size and the picture icon, and a tap opens the image viewer. */
    @Test
    public void whitePhotosShowCountAndSizeAndOpenTheImageViewer() throws Exception {
        StartPageActivity page = start();
        ThemePreferences theme = ViewerJobsFromStartPageTest.settingsScreen(page, "pref_theme_set", ThemePreferences.class);
        theme.getListView().performItemClick(null, 0, 0); // the theme row
        shadowOf(getMainLooper()).idle(); // its list shows (a tap before the dialog has shown is cancelled by its show)
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < themes.getCount(); i++) {
            if ("White".equals(String.valueOf(themes.getItemAtPosition(i)))) themes.performItemClick(null, i, i);
        }
        shadowOf(getMainLooper()).idle();
        File photo = picture("Camera", "a.png");
        picture("Shots", "b.png");

        StartPageActivity white = start(R.id.photoBtn); // the app started again, in the new theme
        white.findViewById(R.id.photoBtn).performClick();
        MediaFileListActivity list = Robolectric.buildActivity(MediaFileListActivity.class, shadowOf(white).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.fileListRv);
        assertTrue("the path bar's home has its picture", ((ImageView) list.findViewById(R.id.homeIv)).getDrawable() != null);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        for (String name : new String[] {"Camera", "Shots"}) assertTrue(name, row(rows, name).getBottom() <= 800);
        // the path bar's view-type and filter buttons name themselves; the filter's field says what it takes
        for (int id : new int[] {R.id.listTypeIv, R.id.filterIv}) assertTrue(list.findViewById(id).getContentDescription().length() > 0);
        list.findViewById(R.id.filterIv).performClick();
        assertEquals(list.getString(R.string.search_menu_filter), String.valueOf(((SearchView) list.findViewById(R.id.filterSearch)).getQueryHint()));
        list.findViewById(R.id.filterIv).performClick();
        View folder = row(rows, "Camera");
        assertEquals("1 Items", ((TextView) folder.findViewById(R.id.file_size)).getText().toString());
        folder.performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && "a.png".equals(((FileItem) ((FileListAdapter) rows.getAdapter()).getItems().get(0)).name));
        View file = row(rows, "a.png");
        assertEquals(Formatter.formatFileSize(list, photo.length()), ((TextView) file.findViewById(R.id.file_size)).getText().toString());
        ImageView icon = file.findViewById(R.id.thumbIv);
        assertNotEquals(R.drawable.file_unknow_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        file.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AniImageViewerFastActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), next.getStringExtra("showImageFilePath"));
    }

    /** A name search over the folder picked in the search settings finds only the files in it, and the folder is kept. */
    @Test
    public void nameSearchKeepsToThePickedFolder() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File inside = new File(root, "Reports/report.txt");
        inside.getParentFile().mkdirs();
        inside.createNewFile();
        new File(root, "Other").mkdirs();
        new File(root, "Other/report.doc").createNewFile();
        SearchActivity search = searchTab();
        search.findViewById(R.id.fileSearchSelButton).performClick();

        search.findViewById(R.id.settingBtn).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // its type reads dark on the dialog's white (it drew #e8eaf6), and its folder button says what it does
        shadowOf(getMainLooper()).idle();
        TextView type = (TextView) ((Spinner) settings.findViewById(R.id.selectMediaTypeSpn)).getSelectedView();
        assertEquals("All files", type.getText().toString());
        assertTrue(Color.luminance(type.getCurrentTextColor()) < 0.5f);
        assertEquals(search.getString(R.string.select_folder), ((TextView) settings.findViewById(R.id.selectFolderBtn)).getText().toString());
        settings.findViewById(R.id.selectFolderBtn).performClick();
        Dialog folders = ShadowDialog.getLatestDialog();
        RemoteSiteUi.pick(folders.findViewById(R.id.gridview), "Reports", false);
        folders.findViewById(R.id.ok).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) search.findViewById(R.id.searchEd)).setText("report");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800)); // the search starts once the typing pauses
        ListView hits = search.findViewById(R.id.listview);
        waitFor(() -> count(hits) > 0);
        assertEquals(1, count(hits));
        assertEquals(inside.getAbsolutePath(), ((FileItem) hits.getAdapter().getItem(0)).path);
        waitFor(() -> inside.getParent().equals(AppPrefs.getInstance().getSearchFolder(search, "")));
        search.findViewById(R.id.settingBtn).performClick();
        TextView folder = ShadowDialog.getLatestDialog().findViewById(R.id.selectFolderTv);
        assertEquals(inside.getParent(), folder.getText().toString());
    }

    /** The media page's keyword box and the other box share their row seven to three, the narrow one wide enough for its hint (the buttons beside them took that room). */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the hint's width in the real font
    public void mediaPageBoxesShareTheirRow() throws Exception {
        SearchActivity search = searchTab();
        search.findViewById(R.id.mediaSearchSelButton).performClick();
        EditText keyword = search.findViewById(R.id.mediaSearchEd), other = search.findViewById(R.id.mediaSearchRightEd);
        assertFalse("no more button before a selection", search.findViewById(R.id.mediaSearchPopupMenuBtn).isShown());
        waitFor(() -> keyword.getWidth() > 0 && !search.getWindow().getDecorView().isLayoutRequested());
        assertEquals((keyword.getWidth() + other.getWidth()) * 7 / 10, keyword.getWidth(), 1);
        // the narrow box shows its whole hint ("Media search"; the buttons left it room for "Media se")
        assertTrue(other.getPaint().measureText(other.getHint().toString()) <= other.getWidth() - other.getTotalPaddingLeft() - other.getTotalPaddingRight());
    }

    /** Text search > Add extension: the extension's row has its remove button beside its name, and a tap on it takes the extension away. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void addedExtensionsRemoveButtonStandsBesideItAndRemovesIt() throws Exception {
        SearchActivity search = searchTab();
        search.findViewById(R.id.textSearchSelButton).performClick();
        search.findViewById(R.id.addExtBtn).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.inputEdit)).setText("log");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ViewGroup exts = search.findViewById(R.id.extList);
        assertEquals(1, exts.getChildCount());
        TextView name = exts.getChildAt(0).findViewById(R.id.textview);
        ImageView remove = exts.getChildAt(0).findViewById(R.id.deletebtn);
        assertEquals("log", name.getText().toString());
        waitFor(() -> remove.getWidth() > 0 && !search.getWindow().getDecorView().isLayoutRequested());
        assertTrue("it has its picture", remove.getDrawable() != null && remove.getHeight() > 0);
        assertTrue("beside the name", remove.getLeft() >= name.getRight() && remove.getTop() < name.getBottom() && name.getTop() < remove.getBottom());
        remove.performClick();
        assertEquals(0, exts.getChildCount());
        assertFalse(SearchConfigLoader.load(search).extensions.contains("log"));
    }

    /** On the Search tab's media page, a long-pressed picture's Delete takes its row away. */
    @Test
    public void mediaPageDeleteRemovesTheLongPressedRow() throws Exception {
        File a = picture("Shots", "a.png");
        picture("Shots", "b.png");
        SearchActivity search = searchTab();
        search.findViewById(R.id.mediaSearchSelButton).performClick();
        search.findViewById(R.id.imageVg).performClick();
        ListView rows = search.findViewById(R.id.mediaSearchLv);
        waitFor(() -> count(rows) == 1);
        rows.performItemClick(null, 0, 0);
        waitFor(() -> count(rows) == 2);
        int at = "a.png".equals(((FileItem) rows.getAdapter().getItem(0)).name) ? 0 : 1;
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, at, at);
        CloudTestSupport.pickMenuItem(search.getString(R.string.popup_menitem_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !a.exists() && count(rows) == 1);
        assertEquals("b.png", ((FileItem) rows.getAdapter().getItem(0)).name);
        assertFalse(a.exists());
    }
}
