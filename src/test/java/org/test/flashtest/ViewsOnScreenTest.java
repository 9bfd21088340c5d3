package org.test.flashtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.core.graphics.ColorUtils;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvero.myedit.MyEditActivity;
import com.dalvero.myedit.SettingsActivity;

import app.shape.ImageShape;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zipperplus.photocalendar.ShowAlbumDetailFastActivity;
import org.dalvero.zipperplus.photocalendar.ShowAlbumGridActivity;
import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileBrowserUserPathTest;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.browser.root.RootFileBrowserAct;
import org.test.flashtest.browser.root.ui.EditPermissionsAct;
import org.test.flashtest.fingerpainter.FingerPaint;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.fingerpainter.MyView;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.serviceback.InputPasswordZ7V2Activity;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;

import app.recyclebin.RecycleBinManager;
import app.storage.Storage;
import app.sysinfo.StorageStats;
import app.trash.MoveTarget;
import model.FileItem;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import rootfile.GridItem;
import shadows.ShadowHostInstrumentation;
import trashcan.activities.RecycleBinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageToolsTest.assertOnScreen;
import static org.test.flashtest.ViewerJobsFromStartPageTest.started;
import static org.test.flashtest.ViewerJobsFromStartPageTest.tapTool;
import static org.test.flashtest.browser.FileBrowserUserPathTest.pickEntry;

/** Screens whose views had no height or lay off screen, each reached from the start page on the start command's 480x800 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class, qualifiers = "w480dp-h800dp")
public class ViewsOnScreenTest {

    private ScrollMain main;

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** Runs the main looper, its clock moving on (so the frames that lay out new views come), until done or 30 s have passed. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Start page > internal storage > a tap on the folder, which holds these files. */
    private FileBrowserActivity browse(File dir) throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.sdcard_layout).performClick();
        main = started(page, ScrollMain.class);
        FileBrowserActivity b = (FileBrowserActivity) main.getCurrentActivity();
        tap(b, dir.getName());
        waitFor(() -> dir.equals(b.currentDir) && b.listAdapter.items.size() > 1);
        return b;
    }

    private static void tap(FileBrowserActivity b, String name) throws Exception {
        waitFor(() -> b.listAdapter != null && b.listAdapter.items.stream().anyMatch(i -> i.name.equals(name)));
        for (int i = 0; i < b.listAdapter.items.size(); i++) {
            if (b.listAdapter.items.get(i).name.equals(name)) b.listView.performItemClick(null, i + b.listView.getHeaderViewsCount(), i);
        }
    }

    private static File folder() {
        File dir = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        assertTrue(dir.mkdirs());
        return dir;
    }

    /** A tap on the archive opens the extract dialog (the first one after the one-time unzip guide, read, and a second tap). */
    private static UnZipBrowserDialog extractDialog(FileBrowserActivity b, String zip) throws Exception {
        return extractDialog(b, () -> {
            tap(b, zip);
            return null;
        });
    }

    private static UnZipBrowserDialog extractDialog(Activity b, Callable<?> tapZip) throws Exception {
        tapZip.call();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog || shadowOf(b).peekNextStartedActivity() != null);
        Intent guide = shadowOf(b).getNextStartedActivity();
        if (guide != null) {
            assertEquals(HelpUseGuideAct.class.getName(), guide.getComponent().getClassName());
            Robolectric.buildActivity(HelpUseGuideAct.class, guide).setup();
            Thread.sleep(1100); // the browser opens one file per second
            tapZip.call();
        }
        // ready when it names the folder it will create, as the user sees before tapping OK
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folderCreateChkbx)).getText().toString().contains(File.separator));
        return (UnZipBrowserDialog) ShadowDialog.getLatestDialog();
    }

    /** The photo calendar shows one tab bar; its Calendar tab lists today's photo under the month. */
    @Test
    public void photoCalendarListsTheDaysPhotoUnderTheMonth() throws Exception {
        ContentValues row = new ContentValues(); // a photo the camera app took today
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "today.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri photo = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoAlbumTabActivity album = started(tapTool(11), PhotoAlbumTabActivity.class);
        assertFalse(album.getTabWidget().isShown());
        ArrayList<View> calendarTab = new ArrayList<>();
        album.findViewById(R.id.tab).findViewsWithText(calendarTab, album.getString(R.string.ph_album_calendar), View.FIND_VIEWS_WITH_TEXT);
        calendarTab.get(0).performClick();
        ListView day = album.getCurrentActivity().findViewById(R.id.calendar_list);
        waitFor(() -> day.getChildCount() == 1);
        assertOnScreen(day.getChildAt(0));
    }

    /** A photo tapped in the Album tab's album opens on its page, with its date and number over its top, readable on the bar behind them; a tap on the photo shows its zoom over its bottom, readable too. */
    @Test
    public void albumPhotoPageShowsItsDateAndNumber() throws Exception {
        ViewerJobsFromStartPageTest.cameraPhotos();
        PhotoAlbumTabActivity album = started(tapTool(11), PhotoAlbumTabActivity.class);
        ListView albums = album.getCurrentActivity().findViewById(R.id.album_list);
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
        albums.performItemClick(null, 0, 0);
        ShowAlbumGridActivity grid = started(album, ShowAlbumGridActivity.class);
        ListView rows = grid.findViewById(R.id.album_list);
        View[] photo = new View[1];
        waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View card = rows.getChildAt(i).findViewById(R.id.imgLayout1);
                if (card != null && card.getTag() != null) photo[0] = card;
            }
            return photo[0] != null;
        });
        photo[0].performClick();
        ShowAlbumDetailFastActivity page = started(grid, ShowAlbumDetailFastActivity.class);
        TextView number = page.findViewById(R.id.pageTv), date = page.findViewById(R.id.infoTv);
        waitFor(() -> number.getText().toString().endsWith("/2 )") && date.length() > 0); // "( 1/2 )": the album holds two
        assertOnScreen(number);
        assertOnScreen(date);
        int bar = ColorUtils.compositeColors(((ColorDrawable) page.findViewById(R.id.pageInfoLayout).getBackground()).getColor(), Color.WHITE);
        assertTrue(ColorUtils.calculateContrast(date.getCurrentTextColor(), bar) >= 4.5); // over the light window as over a photo
        View picture = page.findViewById(R.id.imageView); // a tap on the photo shows its zoom beside the rotate button
        tapMiddle(picture);
        TextView zoom = page.findViewById(R.id.zoomValueTv);
        waitFor(() -> zoom.isShown() && zoom.length() > 0);
        assertOnScreen(zoom);
        int controls = ColorUtils.compositeColors(((ColorDrawable) page.findViewById(R.id.controlLayout).getBackground()).getColor(), Color.WHITE);
        assertTrue(ColorUtils.calculateContrast(zoom.getCurrentTextColor(), controls) >= 4.5);
    }

    /** The painter's Size button shows its bar with the bar's label on screen; a tap on the bar sets the pen's size, and the button's second tap hides the bar. */
    @Test
    public void painterSizeBarSetsThePenSize() throws Exception {
        FingerPaintListActivity list = started(tapTool(24), FingerPaintListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_create);
        FingerPaint painter = started(list, FingerPaint.class);
        painter.findViewById(R.id.sizeBtn).performClick();
        SeekBar bar = painter.findViewById(R.id.sizeSeekBar);
        waitFor(() -> bar.getWidth() > 0);
        assertOnScreen(painter.findViewById(R.id.sizeSeekTv));
        assertOnScreen(bar);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, bar.getWidth() * 3 / 4f, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        TextView size = painter.findViewById(R.id.selPenSizeTv);
        waitFor(() -> bar.getProgress() > 12 && size.getText().toString().equals(bar.getProgress() + "(sz)")); // from 12
        painter.findViewById(R.id.sizeBtn).performClick();
        assertFalse(bar.isShown() || painter.findViewById(R.id.sizeSeekTv).isShown());
    }

    /** The painter's shape picker's Icon unpacks the app's bundled shapes and opens their picker, which lists and draws them; the one picked, dragged on the canvas, is drawn there as a picture. */
    @Test
    public void painterIconPickerListsTheShapes() throws Exception {
        FingerPaintListActivity list = started(tapTool(24), FingerPaintListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_create);
        FingerPaint painter = started(list, FingerPaint.class);
        painter.findViewById(R.id.shapeBtn).performClick();
        Dialog shapes = ShadowDialog.getLatestDialog();
        ArrayList<View> icon = new ArrayList<>();
        shapes.findViewById(R.id.shapeContainerLayout).findViewsWithText(icon, painter.getString(R.string.cc_icon), View.FIND_VIEWS_WITH_TEXT);
        ((View) icon.get(0).getParent()).performClick(); // its row
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.svgGridView) != null); // unpacked in the background
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.svgGridView);
        assertOnScreen(grid);
        assertTrue(grid.getAdapter().getCount() >= 500);
        waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0).findViewById(R.id.cellIv)).getDrawable() instanceof BitmapDrawable); // the shape drawn in its cell
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing()); // its OK handed the shape to the painter
        MyView canvas = painter.findViewById(R.id.paintView);
        long now = SystemClock.uptimeMillis();
        int[][] drag = {{MotionEvent.ACTION_DOWN, 100, 200}, {MotionEvent.ACTION_MOVE, 300, 400}, {MotionEvent.ACTION_UP, 300, 400}};
        for (int[] step : drag) {
            MotionEvent e = MotionEvent.obtain(now, now, step[0], step[1], step[2], 0);
            canvas.dispatchTouchEvent(e);
            e.recycle();
            if (step[0] == MotionEvent.ACTION_DOWN) { // the picked shape is drawn from its picture
                assertTrue(canvas.drawingShape instanceof ImageShape && ((ImageShape) canvas.drawingShape).getBitmap() != null);
            }
        }
    }

    /** A finger down and up on the middle of the view. */
    private static void tapMiddle(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The image viewer's bars, hidden as its guide closes, come back with a tap on the picture, and a second tap hides them. */
    @Test
    public void imageViewerTapOnThePictureTogglesItsBars() throws Exception {
        AniImageViewerFastActivity viewer = ViewerJobsFromStartPageTest.viewPhoto(640, 480);
        View bar = viewer.findViewById(R.id.iconBarLayout), picture = viewer.findViewById(R.id.imageView);
        waitFor(bar::isShown); // the first run's guide shows them
        viewer.onBackPressed(); // closes the guide
        assertFalse(bar.isShown());
        tapMiddle(picture);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // a single tap, not a double tap's first
        assertTrue(bar.isShown());
        tapMiddle(picture);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(bar.isShown());
    }

    /** A wide picture opens in the image viewer whole, in the middle of its page, which fills the viewer below its title bar. */
    @Test
    public void imageViewerOpensAWidePictureWholeInTheMiddle() throws Exception {
        AniImageViewerFastActivity viewer = ViewerJobsFromStartPageTest.viewPhoto(640, 480);
        ImageView picture = viewer.findViewById(R.id.imageView);
        waitFor(() -> picture.getDrawable() != null && !picture.isLayoutRequested());
        assertEquals(viewer.findViewById(R.id.galleryPager).getHeight(), picture.getHeight());
        RectF shown = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(shown);
        assertEquals(0, shown.left, 0.5f);
        assertEquals(picture.getWidth(), shown.right, 0.5f);
        assertTrue(shown.top > 0);
        assertEquals(picture.getHeight() - shown.bottom, shown.top, 0.5f);
    }

    /** The colour picker shows its photo; a tap on it shows the colour's figures on screen. */
    @Test
    public void colourPickerShowsThePhotoAndThePickedColour() throws Exception {
        PhotoColorPickerActivity picker = started(tapTool(23), PhotoColorPickerActivity.class);
        View photo = picker.findViewById(R.id.imageView);
        assertOnScreen(photo);
        tapMiddle(photo);
        TextView hex = picker.findViewById(R.id.textViewHex);
        assertTrue(hex.getText().toString(), hex.getText().toString().startsWith("HEX: #"));
        assertOnScreen(hex);
    }

    /** The editor's settings show "Auto backup" only with "Create backup file" on, and no image preview while no background image is used. */
    @Test
    public void editorSettingsShowOnlyWhatTheirSwitchesTurnOn() throws Exception {
        MyEditActivity editor = started(tapTool(16), MyEditActivity.class);
        shadowOf(editor).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = started(editor, SettingsActivity.class);
        CompoundButton create = settings.findViewById(R.id.switch_create_backup);
        View auto = settings.findViewById(R.id.switch_auto_backup);
        assertFalse(create.isChecked() || auto.isShown());
        assertFalse(settings.findViewById(R.id.image_background_preview).isShown());
        assertTrue(settings.findViewById(R.id.btn_choose_background_color).isShown());
        create.performClick();
        assertTrue(auto.isShown());
    }

    /** The extract dialog of a tapped zip shows the folders by name (a grid by default); its "view archive contents" row opens the archive's preview. */
    @Test
    public void extractDialogListsTheFoldersAndOpensThePreview() throws Exception {
        File dir = folder();
        assertTrue(new File(dir, "sub").mkdir());
        zip(new File(dir, "a.zip"));
        UnZipBrowserDialog dialog = extractDialog(browse(dir), "a.zip");
        GridView folders = dialog.findViewById(R.id.gridview);
        waitFor(() -> folders.getChildCount() == 2); // ".." and sub
        assertOnScreen(folders.getChildAt(1));
        TextView sub = folders.getChildAt(1).findViewById(R.id.folderName);
        assertEquals("sub", sub.getText().toString());
        assertTrue(android.graphics.Color.luminance(sub.getCurrentTextColor()) < 0.5f); // dark on the light window
        // the folder spinner and the path draw dark text on the dialog's light theme (they drew white on white)
        assertEquals(android.graphics.Color.BLACK, ((TextView) ((android.widget.Spinner) dialog.findViewById(R.id.shortCutSpinner)).getSelectedView()).getCurrentTextColor());
        assertEquals(android.graphics.Color.BLACK, ((TextView) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.currentDir)).getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        View preview = dialog.findViewById(R.id.previewInArchiveLayout);
        assertOnScreen(preview);
        preview.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SevenZipPreviewDialog);
    }

    /** In a folder without sub-folders the extract dialog shows "..", the way back, on screen, under a note that there are none (an empty view took the grid's room). */
    @Test
    public void extractDialogWithoutSubFoldersListsTheWayBack() throws Exception {
        File dir = folder();
        zip(new File(dir, "a.zip"));
        UnZipBrowserDialog dialog = extractDialog(browse(dir), "a.zip");
        GridView folders = dialog.findViewById(R.id.gridview);
        waitFor(() -> folders.getChildCount() == 1);
        assertOnScreen(folders.getChildAt(0));
        assertOnScreen(dialog.findViewById(R.id.emptyView));
    }

    /** The extract dialog's filter finds the folders that hold the typed name; its next-match arrow is on screen and moves the grid to the next one, which keeps room for two rows. */
    @Test
    public void extractDialogFilterMovesToTheNextMatch() throws Exception {
        File dir = folder(), in = new File(dir, "in");
        for (String name : new String[] {"bfind", "dfind"}) assertTrue(new File(in, name).mkdirs());
        for (int i = 10; i < 40; i++) assertTrue(new File(in, "a" + i).mkdir() && new File(in, "c" + i).mkdir());
        zip(new File(dir, "a.zip"));
        UnZipBrowserDialog dialog = extractDialog(browse(dir), "a.zip");
        GridView folders = dialog.findViewById(R.id.gridview);
        waitFor(() -> folders.getChildCount() == 2);
        folders.performItemClick(null, 1, 1); // into "in"
        waitFor(() -> folders.getCount() == 63);
        dialog.findViewById(R.id.filterIv).performClick();
        ((EditText) dialog.findViewById(R.id.filterEd)).setText("find");
        View next = dialog.findViewById(R.id.filterMoveLayout);
        waitFor(() -> next.isShown() && shows(folders, "bfind") && !shows(folders, "dfind")); // the grid shows the first match
        assertOnScreen(next);
        assertTrue(folders.getHeight() >= 2 * folders.getChildAt(0).getHeight()); // two rows of folders beside the open filter
        next.performClick();
        waitFor(() -> shows(folders, "dfind"));
    }

    /** The extract dialog, a grid at first: List in its options shows the folders as a list, and holds after a new start. */
    @Test
    public void extractDialogKeepsItsListAfterANewStart() throws Exception {
        File dir = folder();
        assertTrue(new File(dir, "sub").mkdir());
        zip(new File(dir, "a.zip"));
        UnZipBrowserDialog dialog = extractDialog(browse(dir), "a.zip");
        dialog.findViewById(R.id.optionBtn).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        pickEntry(options.findViewById(R.id.viewTypeSpn), "List");
        options.findViewById(R.id.ok).performClick();
        waitFor(() -> FileBrowserUserPathTest.shows(dialog.findViewById(R.id.listview), "sub"));

        // a new start: the user's screens are gone with the process, and the system creates the application again,
        // which reads the stored settings
        ShadowHostInstrumentation.leaveScreens();
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(RuntimeEnvironment.getApplication());
        UnZipBrowserDialog again = extractDialog(browse(dir), "a.zip");
        waitFor(() -> FileBrowserUserPathTest.shows(again.findViewById(R.id.listview), "sub"));
    }

    /** The grid's cells on screen hold this name. */
    private static boolean shows(GridView grid, String name) {
        for (int i = grid.getFirstVisiblePosition(); i <= grid.getLastVisiblePosition(); i++) {
            if (name.equals(((FileItem) grid.getItemAtPosition(i)).name)) return true;
        }
        return false;
    }

    private static void zip(File archive) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
            zip.putNextEntry(new ZipEntry("in.txt"));
            zip.write("hello".getBytes("UTF-8"));
        }
    }

    /** The archive password prompt's check box says what it does. */
    @Test
    public void passwordPromptLabelsItsCheckBox() throws Exception {
        File dir = folder();
        File secret = new File(RuntimeEnvironment.getApplication().getCacheDir(), "secret.txt");
        Files.write(secret.toPath(), "hidden".getBytes("UTF-8"));
        ZipParameters locked = new ZipParameters();
        locked.setEncryptFiles(true);
        locked.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        try (ZipFile zip = new ZipFile(new File(dir, "locked.zip"), "pw".toCharArray())) {
            zip.addFile(secret, locked);
        }
        FileBrowserActivity b = browse(dir);
        extractDialog(b, "locked.zip").findViewById(R.id.ok).performClick();
        Intent[] asked = new Intent[1]; // the archive service asks, after the browser has opened its job list
        waitFor(() -> {
            Intent next = shadowOf(b).getNextStartedActivity();
            if (next != null && InputPasswordZ7V2Activity.class.getName().equals(next.getComponent().getClassName())) asked[0] = next;
            return asked[0] != null;
        });
        InputPasswordZ7V2Activity prompt = Robolectric.buildActivity(InputPasswordZ7V2Activity.class, asked[0]).setup().get();
        TextView show = prompt.findViewById(R.id.showPasswordChkbx);
        assertEquals(prompt.getString(R.string.show_password), show.getText().toString());
        assertOnScreen(show);
    }

    /** A tap on a recycle bin row shows its detail with the Restore button, which puts the file back. */
    @Test
    public void recycleBinDetailRestoresTheFile() throws Exception {
        StartPageActivity page = start();
        StorageStats.refresh(); // each test has its own storage folder
        File f = new File(folder(), "note.txt");
        Files.write(f.toPath(), "hello".getBytes("UTF-8"));
        assertTrue(new RecycleBinManager().createEntry(Storage.Location.RECYCLE_BIN, f, null).move(MoveTarget.ConflictPolicy.ReqConfirm, new java.util.concurrent.atomic.AtomicBoolean(false)));
        page.findViewById(R.id.recyclebin_tv).performClick();
        RecycleBinActivity bin = started(page, RecycleBinActivity.class);
        ListView list = bin.findViewById(R.id.listView);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View restore = ShadowDialog.getLatestDialog().findViewById(R.id.restoreBtn);
        waitFor(() -> restore.getHeight() > 0); // the dialog is laid out on its first frame
        assertOnScreen(restore);
        restore.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> f.exists() && !progress.isShowing()); // the restore is done once its progress closes
    }

    /** Text search > Add extension: the dialog holds its one input, on screen; the typed extension joins the list. */
    @Test
    public void addExtensionDialogShowsItsInput() throws Exception {
        File dir = folder();
        Files.write(new File(dir, "memo.txt").toPath(), "hello".getBytes("UTF-8"));
        browse(dir);
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().searchButton.performClick();
        Activity search = main.getCurrentActivity();
        search.findViewById(R.id.textSearchSelButton).performClick();
        search.findViewById(R.id.addExtBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> inputs = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), inputs);
        EditText input = dialog.findViewById(R.id.inputEdit);
        assertEquals(1, inputs.size());
        waitFor(() -> input.getHeight() > 0); // the dialog is laid out on its first frame
        assertOnScreen(input);
        input.setText("log");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ArrayList<View> added = new ArrayList<>();
        search.findViewById(R.id.extList).findViewsWithText(added, "log", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, added.size());
    }

    private static void collect(View v, ArrayList<View> shownInputs) {
        if (v instanceof EditText && v.isShown()) shownInputs.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), shownInputs);
    }

    /** A file opened in the browser is listed on the History tab's page, under its labelled tabs. */
    @Test
    public void historyTabShowsTheOpenedFile() throws Exception {
        File dir = folder();
        Files.write(new File(dir, "memo.txt").toPath(), "hello".getBytes("UTF-8"));
        tap(browse(dir), "memo.txt");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().historyButton.performClick();
        HistoryActivity history = (HistoryActivity) main.getCurrentActivity();
        waitFor(() -> history.listView.getChildCount() == 1);
        assertOnScreen(history.listView.getChildAt(0));
        assertEquals("memo.txt", ((TextView) history.listView.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        assertEquals(history.getString(R.string.history_list), ((TextView) history.findViewById(R.id.execHistorySelTv)).getText().toString());
    }

    /** Start page > root explorer (root granted) > the folder, listed. */
    private static RootFileBrowserAct rootExplorer(File dir) throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.rootexplorer_tv).performClick();
        StartPageActivityTest.ok();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        RootFileBrowserAct browser = (RootFileBrowserAct) started(page, RootFileActGroup.class).getLocalActivityManager().getCurrentActivity();
        browser.navigateFromGroup(dir.getPath(), false); // the folder picked on the tree page
        ListView list = browser.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return browser;
    }

    /** The position of the named row in the root explorer's list. */
    private static int rootRow(RootFileBrowserAct browser, String name) {
        ListView list = browser.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((GridItem) list.getAdapter().getItem(i)).name)) return i;
        }
        throw new AssertionError(name);
    }

    /** Root explorer > a zip tapped > OK in the extract dialog: the extract progress shows under its title and extracts the archive; the zip's row shows its size beside its permissions. */
    @Test
    public void rootExplorerExtractsUnderATitledProgress() throws Exception {
        File dir = Files.createTempDirectory("root unzip").toFile();
        zip(new File(dir, "a.zip"));
        RootFileBrowserAct browser = rootExplorer(dir);
        ListView list = browser.findViewById(R.id.list);
        View row = list.getChildAt(rootRow(browser, "a.zip") - list.getFirstVisiblePosition());
        assertTrue("the size stands right of the permissions", row.findViewById(R.id.file_size).getLeft() >= row.findViewById(R.id.file_attr).getRight());
        extractDialog(browser, () -> list.performItemClick(null, rootRow(browser, "a.zip"), 0)).findViewById(R.id.ok).performClick();
        File in = new File(Environment.getExternalStorageDirectory(), "Temp/a/in.txt"); // the root explorer's work folder
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipProgressDialogEx && ShadowDialog.getLatestDialog().findViewById(R.id.openBtn).isEnabled());
        assertEquals(5, in.length());
        FileBrowserUserPathTest.assertTitled(ShadowDialog.getLatestDialog(), browser.getString(R.string.unzip));
    }

    /** Root explorer > permissions on a small screen: the page scrolls to the owner and group fields, which show the owner. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void rootPermissionsShowTheOwnerFields() throws Exception {
        File dir = Files.createTempDirectory("root perm").toFile();
        File f = new File(dir, "a.txt");
        Files.write(f.toPath(), "x".getBytes("UTF-8"));
        RootFileBrowserAct browser = rootExplorer(dir);
        browser.onItemLongPress(rootRow(browser, "a.txt"));
        CloudTestSupport.pickMenuItem(browser.getString(R.string.chmod));
        EditPermissionsAct edit = started(browser, EditPermissionsAct.class);
        EditText owner = edit.findViewById(R.id.user_edit), group = edit.findViewById(R.id.group_edit);
        ScrollView scroll = (ScrollView) owner.getParent().getParent();
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); // the user scrolls to the bottom
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Files.getOwner(f.toPath()).getName(), owner.getText().toString());
        for (EditText field : new EditText[] {owner, group}) {
            assertOnScreen(field);
            assertEquals(0, field.getScrollY()); // its text is in view
        }
    }
}
