package org.test.flashtest.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The system information screen opens under the device's name and lists what it read. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoActTest {
    @Test
    public void screenOpensAndListsTheDevice() throws Exception {
        // a device names its network (Robolectric's default one has no type name)
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);

        SystemInfoAct act = Robolectric.buildActivity(SystemInfoAct.class).setup().get();
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, act.getSupportActionBar().getSubtitle().toString());
        ListView list = (ListView) act.findViewById(R.id.list);
        for (int i = 0; i < 750 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // rows for CPU, memory, storage, build, screen, network and more
        assertTrue(list.getAdapter().getCount() > 5);
    }
}
