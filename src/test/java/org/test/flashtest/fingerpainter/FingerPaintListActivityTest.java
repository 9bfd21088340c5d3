package org.test.flashtest.fingerpainter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.StartPageToolsTest;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new painting is drawn and saved on leaving, listed, opened again from the list and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintListActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static <T extends Activity> T themed(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controller.get().setTheme(R.style.MainActivityTheme);
        return controller.setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void savesListsOpensAndDeletesAPainting() throws Exception {
        FingerPaintListActivity list = themed(FingerPaintListActivity.class, null);
        shadowOf(list).clickMenuItem(R.id.menu_create);
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(FingerPaint.class.getName(), create.getComponent().getClassName());

        FingerPaint painter = Robolectric.buildActivity(FingerPaint.class, create).setup().get();
        ShadowLooper.idleMainLooper();
        StartPageToolsTest.assertOnScreen(painter.findViewById(R.id.paintView)); // the canvas
        StartPageToolsTest.assertOnScreen(painter.findViewById(R.id.fab)); // its round menu button
        MyView view = (MyView) painter.findViewById(R.id.paintView);
        view.measure(200, 200);
        view.layout(0, 0, 200, 200);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        for (int x = 30; x <= 180; x += 10)
            view.onTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, 100, 0));

        // leaving asks whether to save; yes writes the painting into the work folder
        painter.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File work = new File(FingerPaintListActivity.getWorkDir(), create.getStringExtra("work_filename"));
        waitFor(() -> painter.isFinishing() && work.length() > 0);

        shadowOf(list).receiveResult(create, Activity.RESULT_OK, new Intent());
        final GridView grid = (GridView) list.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        ArrayList<View> note = new ArrayList<>(); // the empty list's note, found among the shown views
        list.getWindow().getDecorView().findViewsWithText(note, list.getString(R.string.paint_list_empty), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(note.isEmpty());
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(work.getName(), open.getStringExtra("work_filename"));
        FingerPaint reopened = Robolectric.buildActivity(FingerPaint.class, open).setup().get();
        MyView again = (MyView) reopened.findViewById(R.id.paintView);
        again.measure(200, 200);
        again.layout(0, 0, 200, 200);
        // the saved stroke is drawn into the canvas on the view's next draw
        final android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            again.draw(screen);
            return Color.alpha(again.baseBitmap.getPixel(100, 100)) > 0;
        });

        // long press, select all, delete, confirm
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        MenuBuilder menu = (MenuBuilder) ((androidx.appcompat.view.ActionMode) ReflectionHelpers.getField(list, "actionMode")).getMenu();
        menu.performItemAction(menu.findItem(R.id.menu_select_all), 0);
        menu.performItemAction(menu.findItem(R.id.menu_delete), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(work.exists());
        assertEquals(0, grid.getAdapter().getCount());
        list.getWindow().getDecorView().findViewsWithText(note, list.getString(R.string.paint_list_empty), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!note.isEmpty() && note.get(0).isShown());
    }
}
