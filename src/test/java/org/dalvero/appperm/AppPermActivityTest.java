package org.dalvero.appperm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import model.MenuItem2;

/** The permission list counts the apps that hold each permission; a tap opens that permission's screen. */
@RunWith(RobolectricTestRunner.class)
public class AppPermActivityTest {
    @Test
    public void countsTheHoldersAndOpensAPermission() throws Exception {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.camera";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.requestedPermissions = new String[]{"android.permission.CAMERA"};
        pkg.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);

        // as the start page's tool entry opens it
        AppPermActivity act = Robolectric.buildActivity(AppPermActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppPermActivity.class)).setup().get();
        ViewGroup container = (ViewGroup) act.findViewById(R.id.layout_container);
        for (int i = 0; i < 200 && container.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ViewGroup rows = (ViewGroup) container.getChildAt(0).findViewById(R.id.layout_menu);
        View camera = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object tag = rows.getChildAt(i).getTag();
            if (tag instanceof MenuItem2 && "android.permission.CAMERA".equals(((MenuItem2) tag).getPermission())) {
                camera = rows.getChildAt(i);
            }
        }
        assertEquals("1", ((TextView) camera.findViewById(R.id.text_count)).getText().toString());

        camera.performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(AppPermDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("android.permission.CAMERA", next.getStringExtra("permission"));
        assertEquals(act.getString(R.string.appperm_menu_camera), next.getStringExtra("title"));
    }
}
