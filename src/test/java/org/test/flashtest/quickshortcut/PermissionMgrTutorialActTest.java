package org.test.flashtest.quickshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefs.StoragePaths;

/** The permission-manager shortcut shows its tutorial the first time. */
@RunWith(RobolectricTestRunner.class)
public class PermissionMgrTutorialActTest {

    @Test
    public void firstStartShowsTheTutorial() {
        File marker = new File(StoragePaths.rootDir, ".permissionExplain");
        marker.getParentFile().mkdirs();
        marker.delete();

        PermissionMgrShortCutAct shortcut = Robolectric.buildActivity(PermissionMgrShortCutAct.class).setup().get();
        Intent next = shadowOf(shortcut).getNextStartedActivityForResult().intent;
        assertEquals(PermissionMgrTutorialAct.class.getName(), next.getComponent().getClassName());

        PermissionMgrTutorialAct tutorial = Robolectric.buildActivity(PermissionMgrTutorialAct.class, next).setup().get();
        assertEquals(2, ((ViewPager) tutorial.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(marker.exists());
        tutorial.onBackPressed();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
    }
}
