package org.test.flashtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.fingerpainter.FingerPaint;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.ThemePreferences;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.fingerpainter.FingerPaintTutorialAct;
import org.test.flashtest.fingerpainter.MyView;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.LocalWebViewActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;

import belviren.ChooserActivityEx;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import com.dalvero.myedit.MyEditActivity;
import com.dalvero.myedit.SettingsActivity;
import com.dalvero.myedit.filebrowser.BackgroundImageOpacityDialog;
import com.yalantis.ucrop.UCropActivity;
import app.view.FileRowViewHolder;
import images.TestImages;
import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageActivityTest.start;
import static org.test.flashtest.StartPageActivityTest.waitFor;

/** The viewers, the search, the image tools and the editor, each reached from the start page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ViewerJobsFromStartPageTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** The start page's storage entry opens ScrollMain on the internal storage, holding these files; its browser tab comes back. */
    static FileBrowserActivity browse(String name, byte[] data) throws Exception {
        StartPageActivity page = start();
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, name).toPath(), data);
        page.findViewById(R.id.sdcard_layout).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, next).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> b.listAdapter != null && row(b, name) >= 0);
        return b;
    }

    private static int row(FileBrowserActivity b, String name) {
        for (int i = 0; i < b.listAdapter.items.size(); i++) {
            if (((FileItem) b.listAdapter.items.get(i)).name.equals(name)) return i;
        }
        return -1;
    }

    static void tap(FileBrowserActivity b, String name) {
        ListView list = b.findViewById(R.id.list);
        int pos = list.getHeaderViewsCount() + row(b, name);
        list.performItemClick(null, pos, pos);
    }

    /** A long press on the file, the first-time question answered yes, and the context menu's row of this title. */
    static void menu(FileBrowserActivity b, String name, int title) throws Exception {
        ListView list = b.findViewById(R.id.list);
        b.onItemLongPress(list.getHeaderViewsCount() + row(b, name));
        StartPageActivityTest.ok();
        CloudTestSupport.pickMenuItem(b.getString(title));
    }

    /** The top of the hex viewer's row for this line, or -1 while that row is not shown. */
    private static int rowTop(ListView list, int line) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        int i = line - list.getFirstVisiblePosition();
        return i >= 0 && i < list.getChildCount() ? list.getChildAt(i).getTop() : -1;
    }

    /** The start page's tools drawer: a tap on the entry with this id. */
    static StartPageActivity tapTool(int flag) throws Exception {
        StartPageActivity page = start();
        page.findViewById(R.id.funItem_Layout).performClick();
        StartPageActivityTest.slide(page.findViewById(R.id.drawer_layout));
        ListView tools = page.findViewById(R.id.drawerListView);
        waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((ListPopupTextIconAdapter.PopupItem) tools.getAdapter().getItem(i)).flag == flag) tools.performItemClick(null, i, i);
        }
        return page;
    }

    /** The screen that the last step started, shown. */
    static <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Another app on the device that views HTML pages. */
    static ComponentName installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = new ComponentName("com.example.browser", "com.example.browser.Browse");
        ActivityInfo browse = shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        browse.nonLocalizedLabel = "Example browser";
        browse.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/html");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        return c;
    }

    /** The chooser that the app started, shown, its list loaded. */
    private static ChooserActivityEx chooser() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChooserActivityEx.class.getName(), next.getComponent().getClassName());
        ChooserActivityEx c = Robolectric.buildActivity(ChooserActivityEx.class, next).setup().get();
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);
        return c;
    }

    private static String label(ChooserActivityEx c, int i) {
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        return ((TextView) grid.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
    }

    /** An .html file opens the app's chooser, the app's web viewer first; picked, it shows the page. */
    @Test
    public void htmlFileOpensTheChooserAndTheWebViewerShowsIt() throws Exception {
        installBrowser();
        FileBrowserActivity b = browse("page.html", "<html><body>hi</body></html>".getBytes("UTF-8"));
        tap(b, "page.html");
        ChooserActivityEx c = chooser();
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        assertEquals(c.getString(R.string.app_name), label(c, 0));
        assertEquals("Example browser", label(c, 1));
        grid.getChildAt(0).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(LocalWebViewActivity.class.getName(), next.getComponent().getClassName());
        LocalWebViewActivity viewer = Robolectric.buildActivity(LocalWebViewActivity.class, next).setup().get();
        WebView page = viewer.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("file://" + new File(Environment.getExternalStorageDirectory(), "page.html").getAbsolutePath(),
                shadowOf(page).getLastLoadedUrl());
    }

    /** The other rows: the filter box marks the labels holding its text; picking another app starts it. */
    @Test
    public void chooserFilterMarksMatchesAndStartsThePickedApp() throws Exception {
        ComponentName browser = installBrowser();
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "other.htm");
        Files.write(page.toPath(), new byte[] {'<', 'p', '>'});
        org.test.flashtest.util.Util.startHtmlViewer(RuntimeEnvironment.getApplication(), page, false);
        ChooserActivityEx c = chooser();
        ((EditText) c.findViewById(R.id.filterEt)).setText("Brow");
        waitFor(() -> {
            RecyclerView grid = c.findViewById(R.id.resolverRv);
            CharSequence marked = ((TextView) grid.getChildAt(1).findViewById(android.R.id.text1)).getText();
            return marked instanceof Spanned && ((Spanned) marked).getSpans(0, marked.length(), BackgroundColorSpan.class).length == 1;
        });
        RecyclerView grid = c.findViewById(R.id.resolverRv);
        assertTrue(!(((TextView) grid.getChildAt(0).findViewById(android.R.id.text1)).getText() instanceof Spanned));
        grid.getChildAt(1).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(browser, next.getComponent());
        assertTrue(c.isFinishing());
    }

    /** The hex viewer goes to a typed line, and a search moves to the match and counts it. */
    @Test
    public void hexViewerGoesToALineAndFindsText() throws Exception {
        byte[] data = new byte[3000];
        System.arraycopy("HELLO".getBytes("US-ASCII"), 0, data, 150, 5);
        FileBrowserActivity b = browse("data.bin", data);
        menu(b, "data.bin", R.string.popup_menitem_hexviewer);
        Intent next = shadowOf(b).getNextStartedActivity();
        HexViewerActivity hex = Robolectric.buildActivity(HexViewerActivity.class, next).setup().get();
        ListView list = hex.findViewById(R.id.hexList);
        shadowOf(hex).clickMenuItem(R.id.menu_gotoline);
        AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) go.findViewById(R.id.gotoLine_edit)).setText("10");
        go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(40, rowTop(list, 9));
        list.setSelection(0); // the user scrolls back to the top


        shadowOf(hex).clickMenuItem(R.id.menu_search);
        ((EditText) hex.findViewById(R.id.inputEdit)).setText("HELLO");
        hex.findViewById(R.id.searchBtn).performClick();
        TextView found = hex.findViewById(R.id.searchFound);
        waitFor(() -> hex.findViewById(R.id.progress).getVisibility() == View.GONE && found.length() > 0);
        assertEquals("1 found (1 of 1)", found.getText().toString());
        assertEquals(40, rowTop(list, 150 / 16));
    }

    /** The hex viewer's hex search for one byte ("41 4" keeps "41") finds it. */
    @Test
    public void hexViewerHexSearchFindsOneByte() throws Exception {
        byte[] data = new byte[3000];
        data[150] = 0x41;
        FileBrowserActivity b = browse("one.bin", data);
        menu(b, "one.bin", R.string.popup_menitem_hexviewer);
        HexViewerActivity hex = Robolectric.buildActivity(HexViewerActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        shadowOf(hex).clickMenuItem(R.id.menu_search);
        hex.findViewById(R.id.hexSearchChk).performClick();
        ((EditText) hex.findViewById(R.id.inputEdit)).setText("41 4");
        hex.findViewById(R.id.searchBtn).performClick();
        TextView found = hex.findViewById(R.id.searchFound);
        waitFor(() -> hex.findViewById(R.id.progress).getVisibility() == View.GONE && found.length() > 0);
        assertEquals("1 found (1 of 1)", found.getText().toString());
    }

    /** The hex viewer's search finds text whose first letter repeats just before it. */
    @Test
    public void hexViewerSearchFindsTextAfterARepeatedFirstLetter() throws Exception {
        byte[] data = new byte[3000];
        System.arraycopy("aaab".getBytes("US-ASCII"), 0, data, 150, 4);
        FileBrowserActivity b = browse("repeat.bin", data);
        menu(b, "repeat.bin", R.string.popup_menitem_hexviewer);
        HexViewerActivity hex = Robolectric.buildActivity(HexViewerActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        shadowOf(hex).clickMenuItem(R.id.menu_search);
        ((EditText) hex.findViewById(R.id.inputEdit)).setText("aab");
        hex.findViewById(R.id.searchBtn).performClick();
        TextView found = hex.findViewById(R.id.searchFound);
        waitFor(() -> hex.findViewById(R.id.progress).getVisibility() == View.GONE && found.length() > 0);
        assertEquals("1 found (1 of 1)", found.getText().toString());
    }

    /** From the hex viewer to the editor, a tapped byte gets a new value, and Save writes it to the file. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void hexEditorWritesAnEditedByte() throws Exception {
        HexEditorActivity editor = hexEditor("edit.bin", new byte[64]);
        ListView rows = editor.findViewById(R.id.hexList);
        TextView first = rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.hexTv);
        long t = SystemClock.uptimeMillis();
        first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first.getTotalPaddingLeft() + 1, first.getTotalPaddingTop() + 1, 0));
        first.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.inputEd)).setText("AB");
        edit.findViewById(R.id.saveBtn).performClick();
        assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        edit.cancel();
        for (int tool : new int[] {R.id.closeIv, R.id.undoIv, R.id.searchIv, R.id.goIv, R.id.saveIv, R.id.saveAsIv}) {
            StartPageToolsTest.assertOnScreen(editor.findViewById(tool)); // in the toolbar, with its picture
            assertTrue(((ImageView) editor.findViewById(tool)).getDrawable() != null);
        }
        editor.findViewById(R.id.saveIv).performClick();
        StartPageActivityTest.ok();
        File file = new File(Environment.getExternalStorageDirectory(), "edit.bin");
        waitFor(() -> Files.readAllBytes(file.toPath())[0] == (byte) 0xAB);
    }

    /** The file's hex viewer, from the browser's item menu, then its Edit: the hex editor, its rows laid out. */
    private static HexEditorActivity hexEditor(String name, byte[] data) throws Exception {
        FileBrowserActivity b = browse(name, data);
        menu(b, name, R.string.popup_menitem_hexviewer);
        HexViewerActivity hex = Robolectric.buildActivity(HexViewerActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
        shadowOf(hex).clickMenuItem(R.id.menu_edit);
        StartPageActivityTest.ok(); // the notice that the editor is new
        HexEditorActivity editor = Robolectric.buildActivity(HexEditorActivity.class, shadowOf(hex).getNextStartedActivity()).setup().get();
        rowTop(editor.findViewById(R.id.hexList), 0);
        return editor;
    }

    /** The hex editor's search finds the typed text in a file longer than the screen, its progress bar on the screen under the rows while it runs. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void hexEditorSearchFindsTheTextWithItsProgressOnScreen() throws Exception {
        byte[] data = new byte[4096];
        System.arraycopy("zq".getBytes("UTF-8"), 0, data, 3000, 2);
        HexEditorActivity editor = hexEditor("find.bin", data);
        editor.findViewById(R.id.searchIv).performClick();
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("zq");
        View progress = editor.findViewById(R.id.progress);
        boolean[] seen = new boolean[1];
        progress.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int[] at = new int[2];
            progress.getLocationInWindow(at);
            seen[0] |= progress.isShown() && progress.getHeight() > 0 && at[1] + progress.getHeight() <= progress.getRootView().getHeight();
        });
        editor.findViewById(R.id.searchBtn).performClick();
        TextView found = editor.findViewById(R.id.searchFound);
        waitFor(() -> progress.getVisibility() == View.GONE && found.length() > 0);
        assertEquals("1 found (1 of 1)", found.getText().toString());
        assertTrue(seen[0]);
    }

    /** The hex editor's search finds text whose first letter repeats just before it. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void hexEditorSearchFindsTextAfterARepeatedFirstLetter() throws Exception {
        byte[] data = new byte[64];
        System.arraycopy("aaab".getBytes("UTF-8"), 0, data, 20, 4);
        HexEditorActivity editor = hexEditor("repeat.bin", data);
        editor.findViewById(R.id.searchIv).performClick();
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("aab");
        editor.findViewById(R.id.searchBtn).performClick();
        TextView found = editor.findViewById(R.id.searchFound);
        waitFor(() -> editor.findViewById(R.id.progress).getVisibility() == View.GONE && found.length() > 0);
        assertEquals("1 found (1 of 1)", found.getText().toString());
    }

    /** A custom size typed in the resize options is the size the picture is resized to. */
    @Test
    public void imageResizeTakesTheCustomSize() throws Exception {
        ImagePreViewActivity resize = started(tapTool(15), ImagePreViewActivity.class);
        File picture = TestImages.png(RuntimeEnvironment.getApplication().getFilesDir(), "two.png", 640, 480, Color.RED);
        Intent pick = shadowOf(resize).getNextStartedActivity();
        shadowOf(resize).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        resize.findViewById(R.id.resizeOptionBtn).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, 3, 3);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) custom.findViewById(R.id.et_width_input)).setText("100");
        ((EditText) custom.findViewById(R.id.et_height_input)).setText("150");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        resize.findViewById(R.id.resizeStartBtn).performClick();
        File out = new File(resize.workingDir, "two_100x75.png"); // the picture's shape kept inside 100 x 150
        waitFor(() -> ("1 / 1\n" + resize.workingDir).equals(ShadowToast.getTextOfLatestToast())); // the resize is done
        assertArrayEquals(new int[] {100, 75}, TestImages.size(out));
    }

    /** The finger painter's help shows its tutorial text. */
    @Test
    public void fingerPainterHelpShowsTheTutorial() throws Exception {
        FingerPaintListActivity list = started(tapTool(24), FingerPaintListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_create);
        FingerPaint painter = Robolectric.buildActivity(FingerPaint.class, shadowOf(list).getNextStartedActivity()).setup().get();
        painter.findViewById(R.id.helpBtn).performClick();
        FingerPaintTutorialAct help = Robolectric.buildActivity(FingerPaintTutorialAct.class, shadowOf(painter).getNextStartedActivity()).setup().get();
        ViewGroup content = help.findViewById(R.id.contentLayout);
        assertEquals(help.getString(R.string.paint_tutorial_text), ((TextView) content.getChildAt(0)).getText().toString());
        content.performClick();
        assertTrue(help.isFinishing());
    }

    /** The painter's brush button, then the Shape page of the picker it opens. */
    private static AlertDialog shapePage(FingerPaint painter) {
        painter.findViewById(R.id.openBrushBtn).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.findViewById(R.id.shapeMenu).performClick();
        return picker;
    }

    /** A finger dragged on the painter's canvas from (x0, y0) to (x1, y1). */
    private static void drag(View canvas, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            canvas.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The Shape page's Fill box looks different ticked; the rectangle drawn after ticking it is filled, the one drawn before stays an outline, after an undo too. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fillBoxShowsItsTickAndFillsTheNextRectangleOnly() throws Exception {
        FingerPaintListActivity list = started(tapTool(24), FingerPaintListActivity.class);
        shadowOf(list).clickMenuItem(R.id.menu_create);
        FingerPaint painter = started(list, FingerPaint.class);
        MyView canvas = painter.findViewById(R.id.paintView);
        shapePage(painter).findViewById(R.id.shapeContainerLayout).findViewWithTag(18).performClick(); // Rectangle
        drag(canvas, 10, 10, 60, 60);
        AlertDialog picker = shapePage(painter); // the tap sets the rectangle down
        ViewGroup shapes = picker.findViewById(R.id.shapeContainerLayout);
        CheckBox fill = (CheckBox) shapes.getChildAt(shapes.getChildCount() - 1);
        Bitmap unticked = ((BitmapDrawable) fill.getButtonDrawable().getCurrent()).getBitmap();
        fill.performClick();
        Bitmap ticked = ((BitmapDrawable) fill.getButtonDrawable().getCurrent()).getBitmap();
        assertTrue(unticked.getPixel(unticked.getWidth() / 2, unticked.getHeight() / 2) != ticked.getPixel(ticked.getWidth() / 2, ticked.getHeight() / 2));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle(); // the dialog's button answers through the main looper
        drag(canvas, 80, 10, 130, 60);
        painter.findViewById(R.id.brushBtn).performClick(); // sets the second rectangle down
        assertTrue(Color.alpha(canvas.baseBitmap.getPixel(105, 35)) > 0);
        assertEquals(0, Color.alpha(canvas.baseBitmap.getPixel(35, 35)));
        painter.findViewById(R.id.undoBtn).performClick(); // the first is drawn again
        assertEquals(0, Color.alpha(canvas.baseBitmap.getPixel(105, 35)));
        assertTrue(Color.alpha(canvas.baseBitmap.getPixel(35, 10)) > 0);
        assertEquals(0, Color.alpha(canvas.baseBitmap.getPixel(35, 35)));
    }

    /** A UTF-16 text file's byte order mark is no character of its first row. */
    @Test
    public void textViewerDropsTheByteOrderMark() throws Exception {
        FileBrowserActivity b = browse("wide.txt", "\uFEFFfirst row\nsecond row\n".getBytes("UTF-16LE"));
        tap(b, "wide.txt");
        ActText viewer = Robolectric.buildActivity(ActText.class, shadowOf(b).getNextStartedActivity()).setup().get();
        ListView rows = viewer.findViewById(R.id.textList);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text);
        assertEquals("first row", first.getText().toString());
    }

    /** The start page's menu > Settings, then the settings screen under this entry. */
    static <T extends Activity> T settingsScreen(StartPageActivity page, String entry, Class<T> screen) {
        shadowOf(page).clickMenuItem(R.id.preference);
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class, shadowOf(page).getNextStartedActivity()).setup().get();
        hub.onPreferenceClick(hub.findPreference(entry));
        return Robolectric.buildActivity(screen, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    /** Settings > Text viewer: a text colour picked in the colour picker is the colour the viewer draws with after a new start. */
    @Test
    public void textColourChosenInTheSettingsSurvivesANewStart() throws Exception {
        ActTextPreference text = settingsScreen(start(), "pref_textviewer_screen", ActTextPreference.class);
        text.findPreference("pref_font_textcolor").getView(null, text.getListView()).findViewById(R.id.pref_colorimgview).performClick();
        ((GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridView)).performItemClick(null, 0, 0); // red
        // a new start, which reads the stored colours
        ShadowHostInstrumentation.leaveScreens();
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(RuntimeEnvironment.getApplication());
        FileBrowserActivity b = browse("red.txt", "red row\n".getBytes("UTF-8"));
        tap(b, "red.txt");
        ActText viewer = Robolectric.buildActivity(ActText.class, shadowOf(b).getNextStartedActivity()).setup().get();
        ListView rows = viewer.findViewById(R.id.textList);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.text);
        assertEquals(0xFFF44336, first.getCurrentTextColor());
    }

    /** With theme 3 chosen in the settings, the start page's Documents button lists the folders with their file counts. */
    @Test
    public void themeThreeDocumentsListsFoldersWithTheirCounts() throws Exception {
        StartPageActivity page = start();
        ThemePreferences theme = settingsScreen(page, "pref_theme_set", ThemePreferences.class);
        ListPreference themes = (ListPreference) theme.findPreference("APP_THEME");
        themes.setValue("3");
        try {
            File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
            docs.mkdirs();
            for (String name : new String[] {"a.pdf", "b.txt"}) {
                File doc = new File(docs, name);
                Files.write(doc.toPath(), name.getBytes("UTF-8"));
            }
            StartPageActivity fx = start(R.id.documentBtn); // the app started again, in the new theme
            fx.findViewById(R.id.documentBtn).performClick();
            MediaFileListActivity list = Robolectric.buildActivity(MediaFileListActivity.class, shadowOf(fx).getNextStartedActivity()).setup().get();
            RecyclerView rows = list.findViewById(R.id.fileListRv);
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            TextView count = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_size);
            assertEquals("2 Items", count.getText().toString());
        } finally {
            themes.setValue("0");
        }
    }

    /** Reset in the editor's settings shows the defaults again: the snow off and no background picture. */
    @Test
    public void editorSettingsResetShowsTheDefaults() throws Exception {
        StartPageActivity page = tapTool(16);
        MyEditActivity editor = started(page, MyEditActivity.class);
        shadowOf(editor).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = started(editor, SettingsActivity.class);
        settings.findViewById(R.id.switch_use_background_image).performClick();
        settings.findViewById(R.id.btn_choose_background_image).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the gallery
        Intent pick = shadowOf(settings).getNextStartedActivity();
        File sky = TestImages.png(RuntimeEnvironment.getApplication().getFilesDir(), "sky.png", 40, 30, Color.BLUE);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sky)));
        Intent cropping = shadowOf(settings).getNextStartedActivity();
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropping).setup().get();
        shadowOf(settings).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BackgroundImageOpacityDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ImageView preview = settings.findViewById(R.id.image_background_preview);
        waitFor(() -> preview.getDrawable() != null);
        CompoundButton snow = settings.findViewById(R.id.switch_snow_effect);
        snow.performClick();
        assertTrue(snow.isChecked());

        settings.findViewById(R.id.btn_reset_settings).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> preview.getDrawable() == null);
        assertFalse(snow.isChecked());
        assertFalse(snow.isEnabled());
    }

    /** In the editor's settings each colour preview lies right under its button, as do the font's name and size under the font button and the size bar, and the font size bar and the encoding list have their names right above them. */
    @Test
    public void editorSettingsShowEachPreviewUnderItsButtonAndNameTheBarAndList() throws Exception {
        MyEditActivity editor = started(tapTool(16), MyEditActivity.class);
        shadowOf(editor).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = started(editor, SettingsActivity.class);
        int[][] pairs = {{R.id.btn_choose_font_color, R.id.font_color_preview}, {R.id.btn_choose_line_number_color, R.id.line_number_color_preview},
                {R.id.btn_choose_background_color, R.id.background_color_preview}, {R.id.btn_choose_line_divider_color, R.id.line_divider_color_preview},
                {R.id.btn_choose_line_number_background_color, R.id.line_number_background_color_preview},
                {R.id.btn_choose_font, R.id.tv_current_font}, {R.id.seekbar_font_size, R.id.tv_font_size}};
        for (int[] pair : pairs) {
            View button = settings.findViewById(pair[0]), preview = settings.findViewById(pair[1]);
            assertEquals(button.getParent(), preview.getParent());
            assertEquals(button.getBottom(), preview.getTop());
        }
        for (int[] named : new int[][] {{R.id.seekbar_font_size, R.string.text_settings_font_size}, {R.id.spinner_default_encoding, R.string.text_encoding}}) {
            View control = settings.findViewById(named[0]);
            ViewGroup parent = (ViewGroup) control.getParent();
            TextView label = (TextView) parent.getChildAt(parent.indexOfChild(control) - 1);
            assertEquals(settings.getString(named[1]), label.getText().toString());
            assertEquals(label.getBottom(), control.getTop());
        }
    }

    /** The photo calendar's Album tab lists the camera's album without the "No photos" note. */
    @Test
    public void photoAlbumTabHidesNoPhotosOnceAlbumsAreListed() throws Exception {
        cameraPhotos();
        PhotoAlbumTabActivity album = started(tapTool(11), PhotoAlbumTabActivity.class);
        ListView albums = album.getCurrentActivity().findViewById(R.id.album_list);
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
        assertFalse(album.getCurrentActivity().findViewById(R.id.empty_text).isShown());
    }

    /** With no photo on the device, the Album tab says "No photos" once its load has ended, without the scan's spinner under it. */
    @Test
    public void photoAlbumTabWithoutPhotosStopsItsSpinner() throws Exception {
        PhotoAlbumTabActivity album = started(tapTool(11), PhotoAlbumTabActivity.class);
        ListView albums = album.getCurrentActivity().findViewById(R.id.album_list);
        waitFor(() -> albums.getAdapter() != null);
        assertTrue(album.getCurrentActivity().findViewById(R.id.empty_text).isShown());
        assertFalse(album.getCurrentActivity().findViewById(R.id.scan_progress).isShown());
    }

    /** The photo calendar's Month tab lists the month of the device's photos with their count. */
    @Test
    public void photoCalendarMonthTabCountsTheMonthsPhotos() throws Exception {
        cameraPhotos();
        PhotoAlbumTabActivity album = started(tapTool(11), PhotoAlbumTabActivity.class);
        album.getTabHost().setCurrentTab(1);
        ListView months = album.getCurrentActivity().findViewById(R.id.album_list);
        waitFor(() -> {
            for (int i = 0; months.getAdapter() != null && i < months.getAdapter().getCount(); i++) {
                TextView count = months.getAdapter().getView(i, null, months).findViewById(R.id.size);
                if (count != null && " (2)".contentEquals(count.getText())) return true;
            }
            return false;
        });
    }

    /** Two photos of March 2024 in the device's media store, as the camera app stores them. */
    static void cameraPhotos() throws Exception {
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[] {"a.png", "b.png"}) { // as the camera app stores its photos
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            row.put(MediaStore.Images.Media.DATE_TAKEN, 1710000000000L); // March 2024
            Uri photo = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            try (OutputStream out = media.openOutputStream(photo)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Back from a photo opened in the image viewer, a folder's pictures still get their thumbnails in the browser. */
    @Test
    public void browserThumbnailsLoadAfterTheImageViewerCloses() throws Exception {
        File pics = new File(Environment.getExternalStorageDirectory(), "Pics");
        TestImages.png(pics, "b.png");
        FileBrowserActivity b = browse("photo.png", Files.readAllBytes(TestImages.png(pics, "a.png").toPath()));
        ListView list = b.findViewById(R.id.list);
        int pos = list.getHeaderViewsCount() + row(b, "photo.png");
        waitFor(() -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        ActivityController<AniImageViewerFastActivity> viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class, shadowOf(b.getParent()).getNextStartedActivity()).setup();
        for (int i = 0; i < 5 && !viewer.get().isFinishing(); i++) viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        tap(b, "Pics");
        waitFor(() -> row(b, "b.png") >= 0);
        ImageView icon = ((FileRowViewHolder) b.listAdapter.getView(row(b, "b.png"), null, list).getTag()).icon;
        waitFor(() -> icon.getDrawable() != b.thumbNailer.mImgFileDrawable);
    }

    /** A photo opened in the image viewer and the viewer closed: none of the viewer's loader threads runs on. */
    @Test
    public void imageViewerLeavesNoLoaderThreadOnceClosed() throws Exception {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        viewPhoto(40, 30);
        ShadowHostInstrumentation.leaveScreens();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof app.imageviewer.ImageLoaderThread && !before.contains(t)));
    }

    /** A photo of this size on the internal storage, tapped in the browser: the image viewer it opens. */
    static AniImageViewerFastActivity viewPhoto(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        return viewPhoto("photo.png", photo.toByteArray());
    }

    /** This picture on the internal storage, tapped in the browser: the image viewer it opens. */
    public static AniImageViewerFastActivity viewPhoto(String name, byte[] data) throws Exception {
        FileBrowserActivity b = browse(name, data);
        ListView list = b.findViewById(R.id.list);
        int pos = list.getHeaderViewsCount() + row(b, name);
        waitFor(() -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        return started(b.getParent(), AniImageViewerFastActivity.class);
    }

    /** The image viewer's crop screen, reached by a tap on a photo: the picture fills the room above the buttons, and Save is on screen. On the way, a tap on the viewer's zoom button reaches it (the hidden menu button lay over it). */
    @Test
    public void cropScreenShowsThePictureAboveItsButtons() throws Exception {
        Activity viewer = viewPhoto(1600, 1200);
        View zoom = viewer.findViewById(R.id.microscopeIv), bar = (View) zoom.getParent();
        waitFor(zoom::isShown); // the first run's guide shows the button bar
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, bar.getLeft() + zoom.getLeft() + zoom.getWidth() / 2f, bar.getTop() + zoom.getTop() + zoom.getHeight() / 2f, 0);
            ((View) bar.getParent()).dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(getMainLooper()).idle(); // the click the tap posted
        assertEquals(viewer.getString(R.string.imageview_explain_microscope_button), ShadowToast.getTextOfLatestToast());
        shadowOf(viewer).clickMenuItem(com.dalvero.myedit.R.id.menu_crop);
        Activity crop = started(viewer, org.test.flashtest.cropimage.CropImageAct.class);
        ImageView image = crop.findViewById(com.dalvero.myedit.R.id.image);
        waitFor(() -> image.getDrawable() != null && !image.isLayoutRequested());
        assertTrue(image.getHeight() > 0);
        StartPageToolsTest.assertOnScreen(crop.findViewById(R.id.saveBtn));
    }
}
