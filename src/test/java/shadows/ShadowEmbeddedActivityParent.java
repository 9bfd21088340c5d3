package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity answers getParent() only with what setParent() was given, so an activity that a
 * LocalActivityManager starts (the page of a tab host or an activity group) saw no parent, though Activity.attach
 * was handed the real one. Before each activity's onCreate, its shadow gets the parent that attach set.
 */
@Implements(Instrumentation.class)
public class ShadowEmbeddedActivityParent extends ShadowInstrumentation {
    @RealObject
    private Instrumentation realInstrumentation;

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle) {
        attachedParent(activity);
        reflector(InstrumentationReflector.class, realInstrumentation).callActivityOnCreate(activity, icicle);
    }

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        attachedParent(activity);
        reflector(InstrumentationReflector.class, realInstrumentation).callActivityOnCreate(activity, icicle, persistentState);
    }

    private static void attachedParent(Activity activity) {
        Activity parent = reflector(ActivityReflector.class, activity).getParent();
        if (parent != null) {
            Shadows.shadowOf(activity).setParent(parent);
        }
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle);

        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Accessor("mParent")
        Activity getParent();
    }
}
