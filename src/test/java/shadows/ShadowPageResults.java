package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.reflector.ForType;

/**
 * A result for a page of an activity group (an activity its LocalActivityManager started) comes back to that page,
 * as on a device: Robolectric's receiveResult called the group's dispatchActivityResult without the caller, which
 * the group does not override, so the page's onActivityResult never ran.
 */
@Implements(ActivityGroup.class)
public class ShadowPageResults extends ShadowActivityGroup {
    @RealObject
    private ActivityGroup realGroup;

    @Override
    public void internalCallDispatchActivityResult(String who, int requestCode, int resultCode, Intent data) {
        if (!toPage(realGroup, who, requestCode, resultCode, data)) {
            super.internalCallDispatchActivityResult(who, requestCode, resultCode, data);
        }
    }

    /** Hands a result for the page who to the group's dispatch that routes it there; false when no page asked. */
    static boolean toPage(Activity group, String who, int requestCode, int resultCode, Intent data) {
        if (who == null) {
            return false;
        }
        reflector(GroupReflector.class, group).dispatchActivityResult(who, requestCode, resultCode, data, null, "ACTIVITY_RESULT");
        return true;
    }

    @ForType(Activity.class)
    interface GroupReflector {
        void dispatchActivityResult(String who, int requestCode, int resultCode, Intent data, ComponentCaller caller, String reason);
    }
}
