package org.sellatec.app;

import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The start page's app tool lists the installed apps by name. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {
    @Test
    public void listsInstalledApps() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.name = "Notes";
        pkg.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);

        org.robolectric.android.controller.ActivityController<ApplicationManager> controller = Robolectric.buildActivity(ApplicationManager.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        ApplicationManager screen = controller.setup().get();
        ListView list = screen.listView;
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals("Notes\ncom.example.notes")) found = true;
        }
        assertTrue(found);
    }
}
