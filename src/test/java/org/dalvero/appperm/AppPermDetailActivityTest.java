package org.dalvero.appperm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A permission's screen lists the apps that hold it. */
@RunWith(RobolectricTestRunner.class)
public class AppPermDetailActivityTest {
    @Test
    public void listsTheAppsHoldingAPermission() throws Exception {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.camera";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.sourceDir = "/";
        pkg.requestedPermissions = new String[]{"android.permission.CAMERA"};
        pkg.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(pkg);

        Intent intent = new Intent().putExtra("title", "Camera").putExtra("permission", "android.permission.CAMERA");
        org.robolectric.android.controller.ActivityController<AppPermDetailActivity> controller = Robolectric.buildActivity(AppPermDetailActivity.class, intent);
        // the manifest entry gives it an AppCompat theme
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        AppPermDetailActivity act = controller.setup().get();
        ListView list = (ListView) act.findViewById(R.id.list_package);
        boolean listed = false;
        for (long end = System.currentTimeMillis() + 30000; !listed && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof PackageInfo && "com.example.camera".equals(((PackageInfo) item).packageName)) listed = true;
            }
        }
        assertTrue(listed);
    }
}
