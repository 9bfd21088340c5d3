package com.renvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.nornevio.RemoteSiteUi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;

import com.renvanix.basket.BasketActivity;

/**
 * Picking what to send: the basket opens the photo, audio and video pickers, each lists the
 * device's media (the files on the storage, as the media store lists them), the user checks one
 * and the basket keeps it for the send screen, which reads the basket's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPickersTest {
    /** Picks entry pos of the basket's media list, checks the first item the picker shows, and hands the answer back. */
    private static void pickFirst(BasketActivity basket, int pos, Class<? extends Activity> picker) throws Exception {
        ((Spinner) basket.findViewById(R.id.selectMediaSpinner)).setSelection(pos);
        waitFor(() -> shadowOf(basket).peekNextStartedActivityForResult() != null);
        Intent start = shadowOf(basket).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), start.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(picker, start).setup();
        RecyclerView grid = (RecyclerView) c.get().findViewById(R.id.phoneImageGrid);
        waitFor(() -> grid.getChildCount() > 0);
        // The album list's first selection loads the album again; the user checks after that.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.itemCheckBox).performClick();
        c.get().findViewById(R.id.selectBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        shadowOf(basket).receiveResult(start, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
    }

    @Test
    public void basketKeepsPickedPhotoSongAndVideo() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        String photo = new File(dir, "a.jpg").getPath(), song = new File(dir, "b.mp3").getPath(), movie = new File(dir, "c.mp4").getPath();
        for (String p : new String[] {photo, song, movie}) Files.write(new File(p).toPath(), new byte[10]);

        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class).setup().get();
        waitFor(() -> ((ListView) basket.findViewById(R.id.listView)).getAdapter() != null); // the basket is listed
        pickFirst(basket, 1, com.renvanix.album.CustomGalleryActivity.class);
        pickFirst(basket, 2, com.renvanix.audio.CustomAudioActivity.class);
        pickFirst(basket, 3, com.renvanix.video.CustomVideoActivity.class);
        basket.findViewById(R.id.btnOK).performClick();
        waitFor(basket::isFinishing);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(basket);
        assertEquals(photo + "||", prefs.getString("pref_img_files_key", ""));
        assertEquals(song + "||", prefs.getString("pref_audio_files_key", ""));
        assertEquals(movie + "||", prefs.getString("pref_video_files_key", ""));
    }

    /** Start page > tools > file share > Receive > basket: the basket menu's Home item leaves the basket. */
    @Test
    public void basketHomeItemLeavesTheBasket() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        page.findViewById(R.id.funItem_Layout).performClick();
        StartPageActivityTest.slide(page.findViewById(R.id.drawer_layout));
        ListView tools = page.findViewById(R.id.drawerListView);
        waitFor(() -> tools.getAdapter() != null && tools.getAdapter().getCount() > 5);
        for (int i = 0; i < tools.getAdapter().getCount(); i++) {
            if (((ListPopupTextIconAdapter.PopupItem) tools.getAdapter().getItem(i)).flag == 21) tools.performItemClick(null, i, i);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the notice
        TransportMainActivity home = Robolectric.buildActivity(TransportMainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        shadowOf(home).getNextStartedActivity(); // the tutorial of the first visit, closed
        home.findViewById(R.id.serverBtn).performClick();
        ServerActivity3 receive = Robolectric.buildActivity(ServerActivity3.class, shadowOf(home).getNextStartedActivity()).setup().get();
        receive.findViewById(R.id.basketLayout).performClick();
        Intent next = shadowOf(receive).getNextStartedActivity();
        assertEquals(BasketActivity.class.getName(), next.getComponent().getClassName());
        BasketActivity basket = Robolectric.buildActivity(BasketActivity.class, next).setup().get();
        Menu menu = ((Toolbar) basket.findViewById(R.id.toolBar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Home".contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        assertTrue(basket.isFinishing());
    }
}
