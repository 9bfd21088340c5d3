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

/** Job 6: the start page's app tool lists the installed apps by name. */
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

        ApplicationManager screen = Robolectric.buildActivity(ApplicationManager.class).setup().get();
        ListView list = screen.listView;
        boolean found = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals("Notes\ncom.example.notes")) found = true;
        }
        assertTrue(found);
    }

    /** Job 6: the process tool lists the running processes with their pid. */
    @Test
    public void listsRunningProcesses() {
        android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo("com.example.music:player", 4242, new String[]{"com.example.music"});
        android.app.ActivityManager am = (android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(java.util.Collections.singletonList(p));
        ProcessManager screen = Robolectric.buildActivity(ProcessManager.class).setup().get();
        assertTrue(screen.listView.getAdapter().getCount() == 1);
        assertTrue(screen.listView.getAdapter().getItem(0).toString().contains("com.example.music:player  (pid 4242"));
    }
}
