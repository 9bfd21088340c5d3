package org.test.flashtest.fingerpainter;

import android.content.Intent;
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

/** Job 6: the finger painter draws, undoes, redoes and erases on its canvas. */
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
}
