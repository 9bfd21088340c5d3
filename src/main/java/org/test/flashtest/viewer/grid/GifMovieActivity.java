/*
 * Plays a GIF file in a GifMovieView, taking its path from the "extra_imgpath" intent extra or
 * from a saved "current_imgpath" when present. The activity closes itself when the path is empty
 * or names no existing regular file.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.viewer.anigif.GifMovieView;

public class GifMovieActivity extends MyActivity {
    private String imagePath = "";
    private GifMovieView movieView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_gif_movie_activity);

        Intent intent = getIntent();
        if (intent.hasExtra("extra_imgpath"))
            imagePath = intent.getStringExtra("extra_imgpath");

        // A saved path takes priority over the intent extra.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_imgpath")) {
            imagePath = savedInstanceState.getString("current_imgpath");
        }

        if (TextUtils.isEmpty(imagePath)) {
            finish();
            return;
        }

        movieView = (GifMovieView)findViewById(R.id.image_preview);

        File f = new File(imagePath);
        if (f.exists() && f.isFile()) {
            movieView.setMovie(f);
        } else {
            finish();
        }
    }
}
