package app.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BaseBundle;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** System information: device, CPU, memory, screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoCollectorTest {
    @Test
    public void collectsTheScreensKeys() {
        SystemInfoCollector collector = new SystemInfoCollector(RuntimeEnvironment.getApplication());
        collector.collect();
        BaseBundle b = collector.getInfo();
        assertEquals(Build.MODEL, b.getString("Build model"));
        assertTrue(b.getString("CPU").endsWith("cores)"));
        assertTrue(b.containsKey("RAM memory") || b.containsKey("Free"));
        assertTrue(b.getString("Screen").matches("\\d+ x \\d+"));
        collector.reset();
        assertTrue(collector.getInfo().isEmpty());
    }
}
