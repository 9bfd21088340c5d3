package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's TabActivity shadow hands out a new empty TabHost instead of the layout's @android:id/tabhost, and
 * its TabHost and TabSpec shadows fake adding and showing tabs. Here the platform's TabActivity, TabHost and TabSpec
 * code runs: the layout's tab host, its tab widget, and each tab's page started by the LocalActivityManager.
 */
@Implements(TabActivity.class)
public class ShadowRealTabHost extends ShadowTabActivity {
    @RealObject
    private TabActivity realTabActivity;

    @Implementation
    protected TabHost getTabHost() {
        return reflector(TabActivityReflector.class, realTabActivity).getTabHost();
    }

    @Implementation
    protected TabWidget getTabWidget() {
        return reflector(TabActivityReflector.class, realTabActivity).getTabWidget();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return reflector(ActivityGroupReflector.class, realTabActivity).getCurrentActivity();
    }

    @Override
    public void internalCallDispatchActivityResult(String who, int requestCode, int resultCode, Intent data) {
        if (!ShadowPageResults.toPage(realTabActivity, who, requestCode, resultCode, data)) {
            super.internalCallDispatchActivityResult(who, requestCode, resultCode, data);
        }
    }

    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }

    @ForType(ActivityGroup.class)
    interface ActivityGroupReflector {
        @Direct
        Activity getCurrentActivity();
    }

    /** The platform's TabHost. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** The platform's TabSpec. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
