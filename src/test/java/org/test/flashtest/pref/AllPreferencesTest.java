package org.test.flashtest.pref;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: from the hub to the file browser screen; a changed setting reaches AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class AllPreferencesTest {

    @Test
    public void fileBrowserSettingsTakeEffect() {
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class).setup().get();
        hub.onPreferenceClick(hub.findPreference("pref_filebrowser_screen"));
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(FileBrowserPreference.class.getName(), next.getComponent().getClassName());

        FileBrowserPreference fb = Robolectric.buildActivity(FileBrowserPreference.class, next).setup().get();
        ((CheckBoxPreference) fb.findPreference("fb_show_hidden")).setChecked(true);
        assertTrue(AppSettings.getInstance().showHidden);

        ((ListPreference) fb.findPreference("fb_viewtype")).setValue("1");
        assertEquals(1, AppSettings.getInstance().viewMode);
    }
}
