/*
 * Turns app components on or off through PackageManager and checks whether one, such as the web
 * browser download activity, is enabled.
 */
package gallery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

public abstract class ComponentUtils {

  public static void setComponentState(PackageManager packageManager, ComponentName componentName, boolean enabled) {

    componentName.getClassName();

    // Both branches pass DONT_KILL_APP, so the change does not kill the running app.
    if (enabled) {

      packageManager.setComponentEnabledSetting(componentName,

          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    } else {

      packageManager.setComponentEnabledSetting(componentName,

          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

  }



  public static boolean isComponentEnabled(PackageManager packageManager, ComponentName componentName) {

    boolean enable = false;

    // 1 is COMPONENT_ENABLED_STATE_ENABLED, so only an explicit enabled setting counts; the
    // default state reads as disabled.
    if (1 == packageManager.getComponentEnabledSetting(componentName)) {

      try {

        // Confirms the component resolves as an activity; if not, the exception is logged and
        // false is returned.
        packageManager.getActivityInfo(componentName, 0);

        enable = true;

      } catch (PackageManager.NameNotFoundException e) {

        LogUtil.e(e);

      }

    }

    return enable;

  }



  public static boolean isDownloadActivityEnabled(Context context) {

    PackageManager packageManager = context.getPackageManager();

    ComponentName componentName = new ComponentName(context, WebBrowserDownloadActivity.class);

    return isComponentEnabled(packageManager, componentName);

  }

}
