package com.renvanix;

import static org.junit.Assert.assertEquals;
import static org.nornevio.RemoteSiteUi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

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

import com.renvanix.basket.BasketActivity;

/**
 * Job 4, picking what to send: the basket opens the photo, audio and video pickers, each lists the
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
}
