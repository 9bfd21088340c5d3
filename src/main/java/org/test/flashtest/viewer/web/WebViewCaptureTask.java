package org.test.flashtest.viewer.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import listener.ChoiceListener;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

/**
 * Captures the web page as a PNG: the part on screen, or the whole page from the top when
 * fullPage is set (up to MAX_HEIGHT pixels). The picture is drawn on the UI thread, written to the
 * app's pictures folder in the background, and the saved file (null on failure) goes to the
 * listener.
 */
public class WebViewCaptureTask extends CommonTask<Void, Void, File> {

    static final int MAX_HEIGHT = 8192;

    private final Activity activity;
    private final WebView webView;
    private final boolean fullPage;
    private final ChoiceListener listener;
    private Bitmap bitmap;
    private volatile boolean stopped = false;

    public WebViewCaptureTask(Activity activity, WebView webView, boolean fullPage, ChoiceListener listener) {
        this.activity = activity;
        this.webView = webView;
        this.fullPage = fullPage;
        this.listener = listener;
    }

    /** Lets the view finish its layout and drawing before the capture runs. */
    public static void prepare(WebView webView, Runnable then) {
        webView.requestLayout();
        webView.post(then);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            int width = webView.getWidth();
            int height = webView.getHeight();
            if (fullPage) {
                float scale = webView.getResources().getDisplayMetrics().density;
                height = Math.max(height, Math.min(MAX_HEIGHT, (int) (webView.getContentHeight() * scale)));
            }
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                if (!fullPage) {
                    canvas.translate(-webView.getScrollX(), -webView.getScrollY());
                }
                webView.draw(canvas);
            }
        } catch (Throwable e) {
            LogUtil.e(e);
            bitmap = null;
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        if (bitmap == null || stopped) {
            return null;
        }
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), "capture");
        }
        dir.mkdirs();
        String name = "web_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
        File out = new File(dir, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return out;
        } catch (Exception e) {
            LogUtil.e(e);
            out.delete();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (!stopped && listener != null) {
            listener.onChoice(result);
        }
    }

    public void stopTask() {
        stopped = true;
        cancel(false);
    }
}
