package org.test.flashtest.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtilTest {

    /** Sizes given in dp scale with the screen density (xhdpi = 2 px per dp). */
    @Test
    @Config(qualifiers = "xhdpi")
    public void dpScaleWithTheDisplayDensity() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(32f, ScreenUtil.convertDpToPixel(context, 16), 0.001f);
        assertEquals(20f, DensityUtil.dpToPx(context, 10), 0.001f);
    }
}
