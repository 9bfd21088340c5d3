package com.renvanix;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renvanix.tutorial.TutorialActivity;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi transfer home shows its tutorial the first time (its last page closes it), then
 * sends the user to the receive or the send screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportMainActivityTest {

    @Test
    public void tutorialFirstThenReceiveOrSend() {
        TransportMainActivity first = Robolectric.buildActivity(TransportMainActivity.class).setup().get();
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity tour = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        ((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(8, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : tour.getSupportFragmentManager().getFragments()) {
            View close = page.getView().findViewById(R.id.closeButton);
            if (close.getVisibility() == View.VISIBLE) close.performClick();
        }
        assertTrue(tour.isFinishing());

        TransportMainActivity home = Robolectric.buildActivity(TransportMainActivity.class).setup().get();
        home.findViewById(R.id.serverBtn).performClick();
        assertEquals(ServerActivity3.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home = Robolectric.buildActivity(TransportMainActivity.class).setup().get();
        home.findViewById(R.id.clientBtn).performClick();
        assertEquals(ClientActivity3.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_launched_tutorial_act", false));
    }
}
