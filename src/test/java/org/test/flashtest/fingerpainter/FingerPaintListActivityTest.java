package org.test.flashtest.fingerpainter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;

/** Job 6: from the list of paintings, a new painting opens the painter. */
@RunWith(RobolectricTestRunner.class)
public class FingerPaintListActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static FingerPaintListActivity themed(ActivityController<FingerPaintListActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }

    @Test
    public void newPaintingOpensThePainter() {
        FingerPaintListActivity activity = themed(Robolectric.buildActivity(FingerPaintListActivity.class));
        Shadows.shadowOf(activity).clickMenuItem(org.dalvero.zipperplus7v2.R.id.menu_create);
        assertEquals(FingerPaint.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
