/*
 * Shows a GIF file in a WebView by filling an HTML template from the assets with an img tag sized
 * to fit the window. onCreate validates the path from the intent or saved state, configures the
 * WebView, and starts loadImage. loadImage reads the image size and builds the page on a worker
 * thread, then loads it on the UI thread. A tap after the page reports full progress closes the
 * activity, and onDestroy tears the WebView down.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.imagegrid.WindowRects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

/**
 * Activity that shows a GIF image in a WebView.
 */
public class GifWebviewActivity extends MyActivity {
    private String imagePath = "";
    private WebView webView;
    private boolean pageLoaded;
    private Animation fadeAnimation;
    /**
     * Written by the loader thread and then read by the UI-thread runnable that loads it.
     */
    private String html = "";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the path lets onCreate restore the same image after recreation, where it wins
        // over the intent extra.
        if (outState != null && !TextUtils.isEmpty(imagePath))
            outState.putString("current_imgpath", imagePath);
        super.onSaveInstanceState(outState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_gif_preview);

        imagePath = "";
        pageLoaded = false;
        Intent intent = getIntent();
        if ( intent.hasExtra("extra_imgpath") )
            imagePath = intent.getStringExtra("extra_imgpath");

        if ( savedInstanceState != null && savedInstanceState.containsKey("current_imgpath") )
        {
            imagePath = savedInstanceState.getString("current_imgpath");
        }

        if ( TextUtils.isEmpty(imagePath) ) {
            finish();
            return;
        }

        File localFile = new File(imagePath);

        // Directories and missing files end the activity before any WebView setup.
        if ( !localFile.exists() || !localFile.isFile() ) {
            finish();
            return;
        }

        findViewById(R.id.gif_webact_main);
        this.webView = ((WebView)findViewById(R.id.webview));
        // The value is a percentage, so the page starts unscaled.
        this.webView.setInitialScale(100);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setClickable(false);

        this.webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int action = event.getAction();

                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Before progress reaches 100, a tap does nothing.
                            if (pageLoaded)
                                finish();

                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                // Returning true for every event keeps the WebView from receiving touches, so the
                // page cannot be scrolled or zoomed; only ACTION_DOWN is acted on.
                return true;
            }
        });

        this.webView.setWebChromeClient( new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // pageLoaded becomes true once and is never reset here; it gates tap-to-close in
                // the touch listener.
                if ( progress >= 100)
                    pageLoaded = true;
            }
        });

        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeAnimation.setDuration(100);
        webView.startAnimation(fadeAnimation);
        loadImage(imagePath);
    }

    private void loadImage(final String filePath) {
        new Thread() {
            public void run() {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, op);
                // WindowRects.fitRect turns the image size into the width and height written on
                // the img tag.
                Rect rr = WindowRects.fitRect(GifWebviewActivity.this.getWindow(), new Rect(0, 0, op.outWidth, op.outHeight));
                // htmlEncode escapes quotes and ampersands, so the file URL stays inside the src
                // attribute.
                String imgPath = TextUtils.htmlEncode("file://" + filePath);
                String param = String.format("src=\"%s\" width=\"%d\" height=\"%d\"", imgPath, rr.width(), rr.height());
                // If the template can't be read this is empty, and the WebView loads a blank page.
                html = buildHtml(param);
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    }
                });
            }
        }.start();
    }

    private String buildHtml(String param) {
        StringBuilder html = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("player.html")));

            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets a newline back.
                html.append(line).append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // replaceAll treats "%S" as a regex that matches only those two literal characters, and
        // replaces every occurrence; quoteReplacement keeps a $ or backslash in the path from
        // being read as a group reference.
        return html.toString().replaceAll("%S", Matcher.quoteReplacement(param));
    }

    /**
     * Stops and destroys the WebView, then requests garbage collection; any failure is only
     * logged.
     */
    public void releaseWebView() {
        try {
            onPause();

            webView.stopLoading();
            webView.clearView();

            webView.freeMemory();
            webView.destroyDrawingCache();
            webView.destroy();

            DeviceUtil.SystemGc();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs after onCreate finished early without setting webView; the resulting
        // exception is caught inside releaseWebView.
        releaseWebView();
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Calls Util.changeLanguage on each configuration change delivered here.
        Util.changeLanguage(this);
    }
}
