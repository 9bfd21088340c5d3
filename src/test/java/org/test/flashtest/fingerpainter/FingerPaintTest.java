package org.test.flashtest.fingerpainter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The finger painter draws strokes, shapes, stamps and text, undoes and redoes, and opens its tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerPaintTest {

    private FingerPaint start() {
        // the names FingerPaintListActivity's "create" gives a new drawing
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerPaint.class)
                .putExtra("work_filename", "work_1")
                .putExtra("back_img_filename", "back_1")
                .putExtra("pref_filename", "painter_1");
        FingerPaint activity = Robolectric.buildActivity(FingerPaint.class, intent).setup().get();
        MyView view = (MyView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.paintView);
        view.measure(200, 200);
        view.layout(0, 0, 200, 200);
        return activity;
    }

    private static void stroke(MyView view, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 30; x <= 180; x += 10)
            view.onTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, y, 0));
    }

    @Test
    public void aStrokeIsDrawnUndoneAndRedone() {
        FingerPaint activity = start();
        MyView view = (MyView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.paintView);
        stroke(view, 100);
        assertTrue(activity.history.hasChanges());
        assertTrue(Color.alpha(view.baseBitmap.getPixel(100, 100)) > 0);

        view.undo();
        assertFalse(activity.history.hasChanges());
        assertEquals(0, Color.alpha(view.baseBitmap.getPixel(100, 100)));

        view.redo();
        assertTrue(activity.history.hasChanges());
        assertTrue(Color.alpha(view.baseBitmap.getPixel(100, 100)) > 0);
    }

    @Test
    public void anUndoneStrokeIsDroppedByANewOne() {
        FingerPaint activity = start();
        MyView view = (MyView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.paintView);
        stroke(view, 50);
        view.undo();
        stroke(view, 150);
        view.redo();
        // the stroke at y 50 was undone before the new one, so redo cannot bring it back
        assertEquals(0, Color.alpha(view.baseBitmap.getPixel(100, 50)));
        assertTrue(Color.alpha(view.baseBitmap.getPixel(100, 150)) > 0);
    }
    private static void drag(MyView view, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++)
            view.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Painted pixels in the band of rows 60..139, between columns x0 and x1. */
    private static int inked(MyView view, int x0, int x1) {
        int inked = 0;
        for (int x = x0; x < x1; x++)
            for (int y = 60; y < 140; y++)
                if (Color.alpha(view.baseBitmap.getPixel(x, y)) > 0) inked++;
        return inked;
    }

    /** The brush menu (11) opens the picker; its custom page sets a blurred brush that OK hands to the painter. */
    @Test
    public void customBrushPageSetsABlur() {
        FingerPaint activity = start();
        shadowOf(activity).clickMenuItem(11);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.findViewById(org.dalvero.zipperplus7v2.R.id.customMenu).performClick();
        assertEquals(2, ((android.widget.ViewFlipper) picker.findViewById(org.dalvero.zipperplus7v2.R.id.typeFlipper)).getDisplayedChild());
        android.widget.Spinner style = picker.findViewById(org.dalvero.zipperplus7v2.R.id.brush_blur_style);
        style.setSelection(1); // "Normal", as the user picks it
        style.getOnItemSelectedListener().onItemSelected(style, null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        brush.BlurConfig blur = org.robolectric.util.ReflectionHelpers.getField(activity, "blurConfig");
        assertEquals(android.graphics.BlurMaskFilter.Blur.NORMAL, blur.blurType);
    }

    /** The menu's rectangle (18) outlines the dragged box; its stamp (24) leaves a picture where dragged. */
    @Test
    public void drawsARectangleAndAStamp() {
        FingerPaint activity = start();
        MyView view = (MyView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.paintView);
        shadowOf(activity).clickMenuItem(18);
        drag(view, 40, 40, 160, 160, 10);
        shadowOf(activity).clickMenuItem(24); // a new tool sets the pending shape down
        assertTrue(Color.alpha(view.baseBitmap.getPixel(40, 100)) > 0);
        assertEquals(0, Color.alpha(view.baseBitmap.getPixel(100, 100)));

        // the stamp (36 px: three times the pen width) is set down once per its width dragged
        int before = inked(view, 0, 200);
        drag(view, 10, 80, 190, 80, 4);
        shadowOf(activity).clickMenuItem(16);
        assertTrue(inked(view, 0, 200) > before + 20);
    }

    /** The text tool (20) asks for the text along the dragged line and writes it there. */
    @Test
    public void writesText() throws Exception {
        FingerPaint activity = start();
        MyView view = (MyView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.paintView);
        shadowOf(activity).clickMenuItem(20);
        drag(view, 10, 100, 190, 100, 10);
        long end = System.currentTimeMillis() + 30000;
        // the fonts are listed off the main thread before the text dialog shows
        while ((ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog().findViewById(org.dalvero.zipperplus7v2.R.id.inputEdit) == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(org.dalvero.zipperplus7v2.R.id.inputEdit)).setText("HELLO");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(16);
        assertTrue(inked(view, 0, 200) > 20);
    }

    @Test
    public void helpOpensTheTutorial() {
        FingerPaint activity = start();
        activity.findViewById(org.dalvero.zipperplus7v2.R.id.helpBtn).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(FingerPaintTutorialAct.class.getName(), tutorial.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(FingerPaintTutorialAct.class, tutorial).setup().get().isFinishing());
    }
}
