package org.test.flashtest.browser;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.util.ReflectionHelpers;

/** What the cloud hosts' tests share. */
public final class CloudTestSupport {
    private CloudTestSupport() {
    }

    /**
     * The hosts are ActivityGroups whose LocalActivityManager launches each tab through
     * ActivityThread; with the SDK-sandbox flag on, that launch asks the system context (which
     * Robolectric leaves unset) about the sandbox package. A device has the flag off for apps.
     */
    public static void allowLocalActivities() {
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
                (FeatureFlags) ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS"));
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
    }
}
