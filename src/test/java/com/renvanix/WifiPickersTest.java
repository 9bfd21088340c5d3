package com.renvanix;

import static org.junit.Assert.assertEquals;
import static org.nornevio.RemoteSiteUi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.renvanix.basket.BasketActivity;

/**
 * Job 4, picking what to send: the basket opens the photo, audio and video pickers, each lists the
 * device's media (the media store is played here by a SQLite table per kind), the user checks one
 * and the basket keeps it for the send screen, which reads the basket's lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPickersTest {
    /** The device's media store: the pickers' queries run as given on one table per kind. */
    public static class MediaStoreTables extends ContentProvider {
        static SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer, _data text, bucket_display_name text)");
            db.execSQL("create table video (_id integer, _data text, title text, mime_type text)");
            db.execSQL("create table thumbs (_data text, video_id integer)");
            db.execSQL("create table audio (_id integer, _data text, _display_name text, artist text, title text,"
                    + " mime_type text, album_id integer, album text, bucket_id integer, bucket_display_name text)");
            db.execSQL("create table albums (_id integer, album text)");
            return true;
        }

        static String table(Uri uri) {
            String p = uri.getPath();
            return p.contains("/images/") ? "images" : p.contains("/video/thumbnails") ? "thumbs" : p.contains("/video/") ? "video"
                    : p.contains("/albums") ? "albums" : "audio";
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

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
        Robolectric.setupContentProvider(MediaStoreTables.class, "media");
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        String photo = new File(dir, "a.jpg").getPath(), song = new File(dir, "b.mp3").getPath(), movie = new File(dir, "c.mp4").getPath();
        for (String p : new String[] {photo, song, movie}) Files.write(new File(p).toPath(), new byte[10]);
        SQLiteDatabase db = MediaStoreTables.db;
        db.execSQL("insert into images values (1, ?, 'DCIM')", new Object[] {photo});
        db.execSQL("insert into audio values (2, ?, 'b.mp3', 'me', 'b', 'audio/mpeg', 7, 'Songs', 3, 'DCIM')", new Object[] {song});
        db.execSQL("insert into video values (4, ?, 'c', 'video/mp4')", new Object[] {movie});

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
