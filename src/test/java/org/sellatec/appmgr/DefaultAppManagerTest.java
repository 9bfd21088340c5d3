package org.sellatec.appmgr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sellatec.appmgr.db.UserDefineAssociateAppDao;
import org.test.flashtest.ImageViewerApp;

import tools.AppLauncher;
import uf.AppItem;

/** Default apps per file type, in the two tabs of DefaultAppTabActivity, which the start page opens. */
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

    /** The start page's "default apps" entry opens the tab host as it does. */
    private static DefaultAppTabActivity open() {
        return Robolectric.buildActivity(DefaultAppTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DefaultAppTabActivity.class)).setup().get();
    }

    @Test
    public void aTypeListsTheAppsThatOpenIt() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent text = new AppLauncher(ctx).createChooserIntent(ctx, "Text File", "");
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(text, viewer("com.example.notes"));
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(text, viewer("com.example.reader"));

        // the first tab is the category list
        DefaultAppManager manager = (DefaultAppManager) open().getLocalActivityManager().getActivity("tag0");
        ExpandableListView categories = (ExpandableListView) manager.findViewById(R.id.categoryListView);
        waitFor(() -> categories.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(7, categories.getExpandableListAdapter().getGroupCount());
        assertEquals("Text File", ((DefaultAppManager.CategoryItem) categories.getExpandableListAdapter().getGroup(0)).label);

        categories.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView details = (ListView) manager.findViewById(R.id.detListView);
        waitFor(() -> details.getAdapter().getCount() > 0);
        assertEquals(1, ((ViewFlipper) manager.findViewById(R.id.flipper)).getDisplayedChild());
        java.util.Set<String> apps = new java.util.HashSet<>();
        for (int i = 0; i < details.getAdapter().getCount(); i++) {
            apps.add(((DefaultAppManager.AppInfo) details.getAdapter().getItem(i)).packageName);
        }
        assertTrue(apps.toString(), apps.contains("com.example.notes") && apps.contains("com.example.reader"));
        // more than one app: the set / clear default buttons show
        assertEquals(View.VISIBLE, manager.findViewById(R.id.topButtonGroup).getVisibility());
    }

    /** The second tab lists the apps that the user has set as default for some files. */
    @Test
    public void theSecondTabListsTheAppsSetAsDefault() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addDataType("text/plain");
        ctx.getPackageManager().addPreferredActivity(text, IntentFilter.MATCH_CATEGORY_TYPE, null,
                new ComponentName("com.example.notes", "com.example.notes.Viewer"));

        DefaultAppTabActivity host = open();
        host.getTabHost().setCurrentTab(1);
        DefaultSetAppList list = (DefaultSetAppList) host.getLocalActivityManager().getActivity("tag1");
        ListView apps = (ListView) list.findViewById(R.id.appListView);
        waitFor(() -> apps.getAdapter().getCount() > 0);
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("com.example.notes", ((AppItem) apps.getAdapter().getItem(0)).packageName);
    }

    /** A sub-type's manual-assign switch: the app picked from its list is kept for the extension, marked and named. */
    @Test
    public void aSubTypeKeepsTheAppTheUserAssigns() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent ogg = new AppLauncher(ctx).createChooserIntent(ctx, "Audio", "OGG");
        for (String pkg : new String[]{"com.example.notes", "com.example.player"}) {
            ResolveInfo info = viewer(pkg);
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(ogg, info);
            shadowOf(ctx.getPackageManager()).addOrUpdateActivity(info.activityInfo);
        }

        DefaultAppManager manager = (DefaultAppManager) open().getLocalActivityManager().getActivity("tag0");
        ExpandableListView categories = (ExpandableListView) manager.findViewById(R.id.categoryListView);
        waitFor(() -> categories.getExpandableListAdapter().getGroupCount() > 0);
        // "Audio" (the third type) opens to its sub-types; the second, "OGG", shows the apps for .ogg
        categories.performItemClick(null, 2, 2);
        categories.performItemClick(null, 4, 4);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView details = (ListView) manager.findViewById(R.id.detListView);
        waitFor(() -> details.getAdapter().getCount() == 2);
        SwitchCompat manual = (SwitchCompat) manager.findViewById(R.id.manualAssignSwitch);
        assertTrue(manual.getVisibility() == View.VISIBLE && !manual.isChecked());
        manual.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int player = "com.example.player".equals(((DefaultAppManager.AppInfo) details.getAdapter().getItem(0)).packageName) ? 0 : 1;
        picker.getListView().performItemClick(null, player, player);
        waitFor(() -> ((DefaultAppManager.AppInfo) details.getAdapter().getItem(player)).isDefault);
        assertTrue(manual.isChecked() && !((DefaultAppManager.AppInfo) details.getAdapter().getItem(1 - player)).isDefault);
        assertEquals("com.example.player", new UserDefineAssociateAppDao(ImageViewerApp.appDatabase).Get("ogg").packageName);

        // back on the type list, the OGG row names the assigned app
        manager.onBackPressed();
        waitFor(() -> "com.example.player".equals(((DefaultAppManager.CategoryItem) categories.getExpandableListAdapter().getChild(2, 1)).subtitle));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
