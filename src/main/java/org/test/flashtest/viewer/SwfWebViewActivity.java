/*
 * Opens the file named by the launching intent's data URI as a Shockwave Flash page. The URI is
 * resolved to a path, the file's URL is placed into an HTML template read from the assets, and the
 * result is loaded into a WebView with plugins and JavaScript enabled. The resolved file is kept
 * so the options menu can run DetailFileTask on it. onPause clears the page and finishes the
 * activity, so leaving the screen always ends it.
 */
package org.test.flashtest.viewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import resolver.UriPathResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

public class SwfWebViewActivity extends MyActivity {

    private WebView webView;
    private ProgressDialog progressDialog = null;
    private File file;
    private String htmlContent;
    private DetailFileTask detailTask;

    /**
     * Nulls the field after dismissing, so repeated calls are harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private String loadHtmlTemplate(File file) {
        BufferedReader reader = null;
        StringBuilder htmlString = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("swfview.html")));
            String line;
            while ((line = reader.readLine()) != null) {
                htmlString.append(line).append('\n');
            }
            String fileUrl = TextUtils.htmlEncode(Uri.fromFile(file).toString());
            return htmlString.toString().replace("%S", fileUrl);
        } catch (IOException e) {
            // an unreadable template yields an empty page
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
        return "";
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView pView, String url) {
                // Returning false lets the WebView load any navigated URL itself instead of
                // handing it to another app.
                return false;
            }

        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            // Down and up events pull focus to the WebView if it lacks it;
                            // returning false below leaves the touch to the WebView's own
                            // scrolling and zooming.
                            if (!view.hasFocus()) view.requestFocus();
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings websettings = webView.getSettings();
        websettings.setPluginState(PluginState.ON);
        websettings.setJavaScriptEnabled(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setBuiltInZoomControls(true); // use built-in zoom controls
        websettings.setUseWideViewPort(true);
        websettings.setSupportZoom(true);
        // Starts the page at 50 percent zoom.
        webView.setInitialScale(50);
    }

    private void showFileInfo(File file) {
        // A running detail task is stopped first, so at most one runs at a time.
        if (detailTask != null) {
            detailTask.stopTask();
        }
        FileItem fileItem = new FileItem(file);
        fileItem.mediaType = 32;
        detailTask = new DetailFileTask(this, fileItem);
        detailTask.startTask(new Void[]{null});
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Called for the configuration changes the activity handles itself, and
        // Util.changeLanguage is reapplied each time.
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested for the window before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        setContentView(R.layout.webviewactivity);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Without a data URI there is nothing to show, so the activity closes at once.
        if (uri == null) {
            finish();
            return;
        }

        initWebView();

        try {
            // A failure to resolve the URI surfaces as IllegalArgumentException and is handled the
            // same way as an unreadable file below.
            String path = UriPathResolver.getPath(ImageViewerApp.getInstance(), uri);
            File swfFile = new File(path);
            if (swfFile.exists() && swfFile.canRead() && swfFile.canRead()) {
                // Kept for the file-info menu item.
                file = swfFile;
                htmlContent = loadHtmlTemplate(swfFile);
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            } else {
                ToastUtil.show(this, getString(R.string.msg_failed_to_open_swf), Toast.LENGTH_SHORT);
                finish();
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(e);
            ToastUtil.show(this, getString(R.string.msg_failed_to_open_swf), Toast.LENGTH_SHORT);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webviewactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a detail task that is still running when the activity goes away.
        if (detailTask != null) {
            detailTask.stopTask();
            detailTask = null;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.showinfo) {
            showFileInfo(file);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();

        // Loading an empty page unloads the SWF content before the activity finishes.
        htmlContent = "";
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.showinfo);
        return super.onPrepareOptionsMenu(menu);
    }

}
