package org.test.flashtest.systeminfo;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the system information screen opens under the device's name. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoActTest {
    @Test
    public void screenOpens() {
        SystemInfoAct act = Robolectric.buildActivity(SystemInfoAct.class).setup().get();
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, act.getSupportActionBar().getSubtitle().toString());
    }
}
