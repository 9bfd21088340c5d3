package app.quickaction;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start screen's guide (type 1) is shown once: showing it stores the flag that keeps it from
 * showing again; a type without a key never shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialOverlayTest {

    @Test
    public void startScreenGuideShowsOnlyOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(TutorialOverlay.shouldShowTutorial(activity, 1));
        View anchor = activity.getWindow().getDecorView();
        new TutorialOverlay(activity, 1).showAtAnchor(anchor);
        assertFalse(TutorialOverlay.shouldShowTutorial(activity, 1));
        assertFalse(TutorialOverlay.shouldShowTutorial(activity, 99));
    }
}
