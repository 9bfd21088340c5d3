package org.sellatec.appmgr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tools.AppLauncher;

/** Issue 13, job 7: default apps per file type (the first tab of DefaultAppTabActivity, which the start page opens). */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppManagerTest {

    private static ResolveInfo viewer(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Viewer";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = pkg;
        return info;
    }

    @Test
    public void aTypeListsTheAppsThatOpenIt() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent text = new AppLauncher(ctx).createChooserIntent(ctx, "Text File", "");
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(text, viewer("com.example.notes"));
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(text, viewer("com.example.reader"));

        // the first tab of DefaultAppTabActivity, as its tab host starts it
        DefaultAppManager manager = Robolectric.buildActivity(DefaultAppManager.class).setup().get();
        ExpandableListView categories = (ExpandableListView) manager.findViewById(R.id.categoryListView);
        for (int i = 0; i < 250 && categories.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(7, categories.getExpandableListAdapter().getGroupCount());
        assertEquals("Text File", ((DefaultAppManager.CategoryItem) categories.getExpandableListAdapter().getGroup(0)).label);

        categories.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView details = (ListView) manager.findViewById(R.id.detListView);
        for (int i = 0; i < 250 && details.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, ((ViewFlipper) manager.findViewById(R.id.flipper)).getDisplayedChild());
        java.util.Set<String> apps = new java.util.HashSet<>();
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            apps.add(((DefaultAppManager.AppInfo) details.getAdapter().getItem(i)).packageName);
        }
        assertTrue(apps.toString(), apps.contains("com.example.notes") && apps.contains("com.example.reader"));
        // more than one app: the set / clear default buttons show
        assertEquals(View.VISIBLE, manager.findViewById(R.id.topButtonGroup).getVisibility());
    }
}
