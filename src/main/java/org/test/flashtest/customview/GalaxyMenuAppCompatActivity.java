package org.test.flashtest.customview;

import android.view.ViewConfiguration;

import org.test.flashtest.util.LogUtil;

import java.lang.reflect.Field;

/**
 * AppCompat screen whose options menu shows as the action bar's overflow button even on devices
 * (Galaxy phones) that have a hardware menu key.
 */
public class GalaxyMenuAppCompatActivity extends MyAppCompatActivity {

    /**
     * Makes the framework think there is no permanent menu key, so the overflow button shows.
     */
    protected void setupGalaxyMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    protected void initGalaxyMenu() {
        setupGalaxyMenu();
    }

    protected void initActionBar() {
        setupGalaxyMenu();
    }
}
