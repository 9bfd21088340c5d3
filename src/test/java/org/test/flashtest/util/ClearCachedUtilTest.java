package org.test.flashtest.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dialog.BiCallback;

/** Job 9: clearing the cache as the start page offers it empties the apps' cache folders. */
@RunWith(RobolectricTestRunner.class)
public class ClearCachedUtilTest {
    @Test
    public void clearsTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cached = new File(context.getExternalCacheDir(), "thumb.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        final CountDownLatch done = new CountDownLatch(1);
        ClearCachedUtil.clearAllCache(new BiCallback<Boolean, String>() {
            @Override
            public void onResult(Boolean result, String message) {
                done.countDown();
            }
        });
        for (int i = 0; i < 300 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getCount() == 0);
        assertFalse(cached.exists());
    }
}
