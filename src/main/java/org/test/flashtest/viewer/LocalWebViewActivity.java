/*
 * Shows the local file named by the launching intent in a LocalWebView, with back and forward, an
 * editable address bar, pull-to-refresh, popup windows, fullscreen HTML5 video, page capture and
 * hand-off to other apps. resolveIntentUrl turns the intent's data URI into a file URL on an io
 * thread and loads it on the main thread; onCreate finishes the activity when that fails, and
 * otherwise reads a script from assets that the long-click handler runs once per page load.
 * setupWebView configures both the main view and each popup view made by onCreateWindow, and they
 * share the loading bar, the address text and the chromeClient field. getCurrentWebView returns
 * the popup while one is attached, so back, forward, reload and address-bar loads act on whichever
 * view is on screen.
 */
package org.test.flashtest.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.WebViewUtil;
import org.test.flashtest.viewer.web.BackKeyDetectEditText;
import org.test.flashtest.viewer.web.VideoEnabledWebChromeClient;
import org.test.flashtest.viewer.web.LocalWebView;
import org.test.flashtest.viewer.web.WebViewCaptureTask;

import app.norlario.LazyImageSpan;

import listener.ChoiceListener;

import resolver.UriPathResolver;

import dialog.ResultCallback2;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import app.dialog.DialogHelper2;

/**
 * Also acts as the click listener for the back, forward and refresh buttons and the address bar
 * switcher; onClick dispatches them by view id.
 */
public class LocalWebViewActivity extends MyAppCompatActivity implements View.OnClickListener {
    private static final String TAG = LocalWebViewActivity.class.getSimpleName();

    /**
     * Time of the previous back press that reached the exit step. It starts at 0, so the first
     * press always falls outside the 2000 ms window and only shows the toast.
     */
    private long lastBackPressTime = 0;

    private Toolbar toolbar;
    private LocalWebView webView;
    /**
     * Child 0 is the normal state; showAddressBar switches to child 1, the editable address field,
     * and back, close and editor actions return it to 0.
     */
    private ViewSwitcher addressBarSwitcher;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept so that onStop removes the same listener instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private LinearLayout childBrowserLayout;
    private ImageButton browserBackButton;
    private ImageButton browserRefreshButton;
    private ImageButton browserForwardButton;
    private RainbowProgresssBar loadingBar;
    private TextView searchBar;
    /**
     * Built in initViews; posted with a delay from onPageFinished and cancelled from
     * onPageStarted, so the bar stays up across quick successive loads.
     */
    private Runnable hideProgressTask;
    // for Html5 MediaPlayer - START
    private ViewGroup fullVideoLayout;
    /**
     * Client of the view currently in front: setupWebView sets it for each new view, and
     * closeChildBrowser resets it to mainChromeClient. onBackPressed asks it first so that
     * fullscreen video can be closed.
     */
    private VideoEnabledWebChromeClient chromeClient;
    /**
     * Only set up for the main view, never for a popup, so closing a popup can restore the main
     * view's client.
     */
    private VideoEnabledWebChromeClient mainChromeClient;
    // for Html5 MediaPlayer - END

    private Dialog networkErrorDialog;

    /**
     * Cleared to an empty string at the start of every resolveIntentUrl, then set to the resolved
     * URL or left empty.
     */
    private String currentUrl;

    /**
     * At most one capture runs at a time; every new capture calls stopTask on the previous one
     * before replacing it.
     */
    private WebViewCaptureTask captureTask;
    /**
     * Reset in onPageStarted, so each new page gets the script again on its first long click.
     */
    private boolean scriptInjected;
    /**
     * Stays null until the asset read finishes; long clicks before then run no script.
     */
    private String rightClickScript;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localwebview_activity);

        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        addressBarSwitcher = findViewById(R.id.addressBar);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        childBrowserLayout = findViewById(R.id.childBrowserLayout);
        browserBackButton = findViewById(R.id.browser_back);
        browserForwardButton = findViewById(R.id.browser_forward);
        browserRefreshButton = findViewById(R.id.browser_refresh);
        searchBar = findViewById(R.id.browser_searchbar);
        loadingBar = findViewById(R.id.loadingPB);
        fullVideoLayout = findViewById(R.id.fullVideoLayout);

        browserBackButton.setOnClickListener(this);
        browserForwardButton.setOnClickListener(this);
        browserRefreshButton.setOnClickListener(this);
        addressBarSwitcher.setOnClickListener(this);

        setSupportActionBar(toolbar);

        DisplayMetrics m = this.getResources().getDisplayMetrics();
        // Converts 150 dp to pixels, e.g. on a screen with density 2.0 the pull must reach 300 px
        // before a refresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync((int) (150 * m.density));

        // Must run before resolveIntentUrl, because the first loadUrl needs the web view clients,
        // settings and hideProgressTask in place.
        initViews();

        resolveIntentUrl(getIntent(), new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean param) {
                // False means the intent had no data, the path could not be resolved, the file
                // does not exist, or loadUrl threw.
                if (!param) {
                    finish();
                } else {
                    // The bar starts pulsing before the first onPageStarted; hideProgressTask
                    // stops it after the page finishes.
                    loadingBar.startPulse();
                    injectRightClickScript(LocalWebViewActivity.this, new ResultCallback2<String>() {
                        @Override
                        public void run(String param) {
                            // The script is delivered after a background read, possibly after the
                            // user has already left, so a finishing activity drops it.
                            if (isFinishing()) {
                                return;
                            }
                            rightClickScript = param;
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the script on a new thread and passes it to callback on the UI thread; running it in a
     * page is left to the long-click handler in setupWebView.
     */
    private void injectRightClickScript(final Context context, final ResultCallback2<String> callback) {
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);
        final WeakReference<ResultCallback2<String>> callbackRef = new WeakReference<ResultCallback2<String>>(callback);

        new Thread() {
            @Override
            public void run() {
                // If the context has already been collected when the thread runs, nothing is read
                // and callback never runs.
                if (contextRef == null || contextRef.get() == null) {
                    return;
                }
                final String script = readRightClickScript();
                if (callback != null) {
                    LocalWebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(script);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Reads the asset in 4096-byte chunks and appends each chunk decoded as UTF-8. On a read or
     * open error it returns whatever text it had gathered, which can be an empty string.
     */
    private String readRightClickScript() {
        StringBuilder output = new StringBuilder();

        InputStream is = null;
        byte[] b = new byte[4096];
        int readCount = 0;
        try {
            is = getAssets().open("webview/enable_right_click.js");
            while ((readCount=is.read(b)) != -1) {
                output.append(new String(b, 0, readCount, "UTF-8"));
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }

        return output.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the open-in-other-browser menu later resolves the new file
        // and not the first one.
        setIntent(intent);

        // With a null callback, a new intent that cannot be resolved leaves the current page and
        // the activity as they are instead of finishing.
        resolveIntentUrl(intent, null);
    }

    @Override
    public void onBackPressed() {
        // Video block
        if (chromeClient != null && chromeClient.handleBackPressed()) {
            return;
        }

        if (addressBarSwitcher.getDisplayedChild() != 0) {
            addressBarSwitcher.setDisplayedChild(0);
            return;
        }

        WebViewUtil.webViewSync();

        // childBrowser back
        if (goBackIfPossible()) {
            return;
        }

        // Press twice to close
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // Destroy webview
            if (webView != null) {
                WebViewUtil.destroyWebView(webView);
                // Nulled so that onDestroy does not destroy the same view a second time.
                webView = null;
            }

            super.onBackPressed();
        } else {
            ToastUtil.show(getBaseContext(), getString(R.string.msg_pressed_backkey_close_wnd), Toast.LENGTH_SHORT);
        }
        // Recorded on both branches, so each toast restarts the 2000 ms window.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Tears down the popup view, hands back handling to the main view's chrome client and shows
     * the main page area again. Reached from a popup's close URL, from onCloseWindow and from back
     * when the popup has no history.
     */
    private void closeChildBrowser() {
        // Destroy childWebView
        if (childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            WebViewUtil.destroyWebView((WebView)childBrowserLayout.getChildAt(0));
        }

        childBrowserLayout.removeAllViews();
        chromeClient = mainChromeClient;
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        childBrowserLayout.setVisibility(View.GONE);
    }

    /**
     * Called once for the main view and once for each popup view. Each call builds fresh clients
     * bound to targetWebView, so page callbacks from a popup act on that popup while sharing the
     * activity's loading bar and address text.
     */
    private void setupWebView(final LocalWebView targetWebView) {
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Hides nothing here: it shows the bar only when it is hidden, and cancels a
                // pending hide so that a page starting within one second of the last one keeps its
                // bar.
                if (loadingBar.getVisibility() != View.VISIBLE) {
                    loadingBar.removeCallbacks(hideProgressTask);
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.startPulse();
                }
                // A new page starts without the long-click script, so the next long click runs it
                // again.
                scriptInjected = false;

                // A popup that starts loading its close URL is closed at once, and the address
                // text keeps the previous URL.
                if (targetWebView.isPopupWindow() && StringUtils.isNotNull(url)) {
                    // child browser close
                    try {
                        if (targetWebView.isCloseUrl(LocalWebViewActivity.this, url)) {
                            closeChildBrowser();
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                if (url != null) {
                    searchBar.setText(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden 1000 ms after the page finishes; an onPageStarted inside that
                // second cancels the hide.
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.removeCallbacks(hideProgressTask);
                    loadingBar.postDelayed(hideProgressTask, 1000);
                }

                if (url != null) {
                    searchBar.setText(url);
                }

                WebViewUtil.webViewSync();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(i);
                        return true;
                    }
                    if (url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                    // This runs before the web check, so an .apk link on http or https is also
                    // opened by an outside app instead of the web view.
                    if (url.endsWith(".apk")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    // 일반적인 http 링크는 처리 하지 않은다.
                    if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                        return false;
                    }

                    Intent intent = null;
                    try {
                        // Other schemes are parsed with URI_INTENT_SCHEME; a URL that cannot be
                        // parsed is left to the web view.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        LogUtil.e(TAG, "URI syntax error : " + url + ":" + ex.getMessage());
                        return false;
                    }

                    // when intent url
                    boolean isIntentUrl = false;
                    // For an intent URL whose target app is not installed but names a package, a
                    // market search for that package replaces the intent.
                    if (url.startsWith("intent")) {
                        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
                        if (info == null) {
                            String pkgName = intent.getPackage();
                            if (pkgName != null) {
                                Uri uri = Uri.parse("market://search?q=pname:" + pkgName);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                isIntentUrl = true;
                            }
                        }
                    }

                    if (!isIntentUrl) {
                        // Every other case is rebuilt as a plain ACTION_VIEW that keeps only the
                        // data string of the parsed intent.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
                    }

                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        LogUtil.e(e);
                        return false;
                    }
                } catch (Exception e) {
                    // Any other failure shows its message, if it has one, and falls through to
                    // return false.
                    String errMsg = e.getMessage();
                    if (StringUtils.isNotNull(errMsg)) {
                        ToastUtil.show(LocalWebViewActivity.this, errMsg, Toast.LENGTH_SHORT);
                    }
                }
                return false;
            }

            private boolean isTextFile(String url) {
                String s = url.toLowerCase();
                return (s.endsWith(".srt") || s.endsWith(".smi") ||
                        s.endsWith(".txt") || s.endsWith(".log") ||
                        s.endsWith(".xml") || s.endsWith(".json"));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleLoadError(view, errorCode, failingUrl);
            }

            // Only connect, host lookup, I/O and timeout errors show the dialog; other error codes
            // are ignored. The empty URL makes its refresh action reload the current view.
            private void handleLoadError(WebView view, int errorCode, String url) {
                if (errorCode == WebViewClient.ERROR_CONNECT ||
                        errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                        errorCode == WebViewClient.ERROR_IO ||
                        errorCode == WebViewClient.ERROR_TIMEOUT) {
                    // 네트워크 오류 표시
                    showNetworkErrorDialog("");
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                // Check if URL is file type and is a text file
                if (requestUrl.startsWith("file://") && isTextFile(requestUrl)) {
                    try {
                        // Get local file with absolute path
                        File file = new File(requestUrl.replace("file://", ""));
                        FileInputStream fis = new FileInputStream(file);

                        // Set proper MIME type
                        String mimeType = "text/plain";
                        String encoding = "UTF-8";

                        // Return WebResourceResponse with proper MIME type
                        return new WebResourceResponse(mimeType, encoding, fis);
                    } catch (Exception e) {
                        LogUtil.e(e);
                        return null;
                    }
                }
                return null;
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Check if URL is file type and is a text file
                if (url.startsWith("file://") && isTextFile(url)) {
                    try {
                        // Get local file with absolute path
                        File file = new File(url.replace("file://", ""));
                        FileInputStream fis = new FileInputStream(file);

                        // Set proper MIME type
                        String mimeType = "text/plain";
                        String encoding = "UTF-8";

                        // Return WebResourceResponse with proper MIME type
                        return new WebResourceResponse(mimeType, encoding, fis);
                    } catch (Exception e) {
                        LogUtil.e(e);
                        return null;
                    }
                }
                return null;
            }
        };

        VideoEnabledWebChromeClient wvcc = new VideoEnabledWebChromeClient(null, fullVideoLayout, null, targetWebView) {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                LogUtil.d(TAG, "onCloseWindow");

                // childBrowser close
                closeChildBrowser();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                LogUtil.d(TAG, "onCreateWindow");
                // Only one popup exists at a time: any earlier popup view is removed from the
                // layout before the new one is added.
                childBrowserLayout.removeAllViews();
                LocalWebView childWebView = createChildWebView();
                childBrowserLayout.addView(childWebView);

                // The web view passes a WebViewTransport in resultMsg; setting the child on it and
                // sending the message is what loads the popup's content into childWebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();

                swipeRefreshLayout.setVisibility(View.GONE);
                childBrowserLayout.setVisibility(View.VISIBLE);
                // Returning true tells the web view the window was created; the page area is
                // swapped for the popup layout just before.
                return true;
            }
        };

        // for Html5 MediaPlayer - START
        wvcc.setFullscreenListener(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onFullscreenChanged(boolean full) {
                // The callback can arrive after the activity is destroyed, when window changes are
                // no longer wanted.
                if (ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                    return;
                }

                if(full) {
                    // Hide layout other than the main view.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                } else {
                    // Leaving fullscreen always returns to portrait, not to the orientation in use
                    // before, and clears both window flags.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        // The latest view set up becomes the one whose client handles back, so a popup's client
        // takes over until closeChildBrowser.
        chromeClient = wvcc;
        if (!targetWebView.isPopupWindow()) {
            mainChromeClient = wvcc;
        }
        // for Html5 MediaPlayer - END

        targetWebView.setWebViewClient(wvc);
        targetWebView.setWebChromeClient(wvcc);

        // Enable 3rd party cookie
        CookieManager cookieManager = CookieManager.getInstance();
        targetWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per view, so each popup gets the same setting as the
        // main view.
        cookieManager.setAcceptThirdPartyCookies(targetWebView, true);
        cookieManager.setAcceptCookie(true);

        // JavaScript
        targetWebView.getSettings().setJavaScriptEnabled(true);

        // save form data
        targetWebView.getSettings().setSaveFormData(true);

        // savePassword
        targetWebView.getSettings().setSavePassword(true);

        targetWebView.getSettings().setDatabaseEnabled(true);
        targetWebView.getSettings().setDomStorageEnabled(true);

        targetWebView.getSettings().setUseWideViewPort(true);
        targetWebView.getSettings().setLoadWithOverviewMode(true);
        targetWebView.getSettings().setBuiltInZoomControls(true);
        targetWebView.getSettings().setSupportZoom(true);
        targetWebView.getSettings().setDisplayZoomControls(false);
        targetWebView.getSettings().setSupportMultipleWindows(true);
        targetWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        targetWebView.getSettings().setTextZoom(100);

        // for Html5 MediaPlayer
        targetWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // allow WebView to load file://
        targetWebView.getSettings().setAllowFileAccess(true);
        // File URLs may be loaded, but scripts in a file page may not read other file URLs or
        // reach other origins.
        targetWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        targetWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Each view gets its own DownloadStarter bound to this activity.
        targetWebView.setDownloadListener(new DownloadStarter(this));

        targetWebView.setLongClickable(true);
        // The first long click after each page start runs the asset script, once it is loaded.
        // Returning false keeps the web view's own long-press handling.
        targetWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!scriptInjected && StringUtils.isNotNull(rightClickScript)) {
                    scriptInjected = true;
                    WebViewUtil.runJavaScript(targetWebView, rightClickScript);
                }
                return false;
            }
        });
    }

    /**
     * Does nothing while finishing or while a network error dialog is still showing, so repeated
     * load errors give one dialog.
     */
    private void showNetworkErrorDialog(final String url) {
        if (isFinishing()) {
            return;
        }

        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            return;
        }

        networkErrorDialog = DialogHelper2.showRetryDialog(LocalWebViewActivity.this, "",
                getString(R.string.network_error),
                getString(com.dalvero.myedit.R.string.close),
                new Runnable() {
                    @Override
                    public void run() {

                    }
                },
                getString(R.string.refresh),
                new Runnable() {
                    @Override
                    public void run() {
                        // Refresh clears the field first; with an empty URL, as passed from
                        // handleLoadError, it reloads whichever view is in front.
                        networkErrorDialog = null;
                        if (StringUtils.isNotNull(url)) {
                            WebView wv = getCurrentWebView();
                            if(wv != null) {
                                wv.loadUrl(url);
                            }
                        } else {
                            reloadPage();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        networkErrorDialog = null;
                    }
                });
    }

    private void initViews() {
        swipeRefreshLayout.setClipChildren(false);
        swipeRefreshLayout.setClipToPadding(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; load progress is shown by loadingBar
                // instead.
                swipeRefreshLayout.setRefreshing(false);
                reloadPage();
            }
        });

        // debugging
        WebView.setWebContentsDebuggingEnabled(true);

        // draw the whole document, not only the visible part
        WebView.enableSlowWholeDocumentDraw();

        setupWebView(webView);
        // A hardware Enter key on the address text loads it; other keys pass through.
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        loadAddressBarUrl();
                        return true;
                    }
                }

                return false;
            }
        });

        hideProgressTask = new Runnable() {
            @Override
            public void run() {
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar.stopPulse();
                }
            }
        };
    }

    private void resolveIntentUrl(Intent intent, final ResultCallback2<Boolean> callback) {
        // Cleared first so that a failed resolve does not leave the previous URL in place.
        currentUrl = "";

        Observable.fromCallable(
                () -> {
                    if (intent != null && intent.getData() != null) {
                        final String path = UriPathResolver.getPath(ImageViewerApp.getInstance(), intent.getData());
                        if (StringUtils.isNotNull(path)) {
                            final File file = new File(path);
                            if (file.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ) {
                                    return "file://" + file.getAbsolutePath();
                                } else {
                                    return Urix.fromFile(file, intent).toString();
                                }
                            }
                        }
                    }
                    return "";
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (last) -> {
                            currentUrl = last;

                            if (StringUtils.isNotNull(currentUrl)) {
                                try {
                                    webView.loadUrl(currentUrl);
                                    if (callback != null) {
                                        callback.run(true);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                    if (callback != null) {
                                        callback.run(false);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.run(false);
                                }
                            }
                        },
                        (error) -> {
                            LogUtil.e(error);
                            if (callback != null) {
                                callback.run(false);
                            }
                        }
                );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.localwebview_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topMI = menu.findItem(R.id.menu_top);
        MenuItem bottomMI = menu.findItem(R.id.menu_bottom);
        MenuItem closeMI = menu.findItem(R.id.menu_close);
        MenuItem webBrowserMI = menu.findItem(R.id.menu_open_other_webbrowser);
        MenuItem captureMI = menu.findItem(R.id.menu_capture);

        if (topMI != null) {
            LazyImageSpan iconSpan = new LazyImageSpan(this, R.drawable.ic_format_vertical_align_top_black_36);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Top");
            ssb.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            topMI.setTitle(ssb);
        }
        if (bottomMI != null) {
            LazyImageSpan iconSpan = new LazyImageSpan(this, R.drawable.ic_format_vertical_align_bottom_black_36);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Bottom");
            ssb.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            bottomMI.setTitle(ssb);
        }
        if (closeMI != null) {
            LazyImageSpan iconSpan = new LazyImageSpan(this, R.drawable.ic_close_black_36);
            String szTitle = getString(R.string.close_btn);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + szTitle);
            ssb.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            closeMI.setTitle(ssb);
        }
        if (webBrowserMI != null) {
            LazyImageSpan iconSpan = new LazyImageSpan(this, R.drawable.ic_web_black_36);
            String szTitle = getString(R.string.menu_item_open_webbrowser);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + szTitle);
            ssb.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            webBrowserMI.setTitle(ssb);
        }
        if (captureMI != null) {
            LazyImageSpan iconSpan = new LazyImageSpan(this, R.drawable.ic_screen_catpure_36);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Capture");
            ssb.setSpan(iconSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            captureMI.setTitle(ssb);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_top:
                // Top and bottom act on the main view even while a popup is in front.
                webView.scrollTo(0, 0);
                return true;
            case R.id.menu_bottom:
                webView.pageDown(true);
                return true;
            case R.id.menu_open_other_webbrowser: {
                // Resolves the file from the current intent again and offers the file itself, not
                // the page URL, to other apps through a chooser.
                final Intent intent = getIntent();
                if (intent != null && intent.getData() != null) {
                    Observable.fromCallable(
                            () -> {
                                final String path = UriPathResolver.getPath(ImageViewerApp.getInstance(), intent.getData());
                                if (StringUtils.isNotNull(path)) {
                                    final File file = new File(path);
                                    if (file.exists()) {
                                        return file;
                                    }
                                }
                                return null;
                            }
                    ).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    (file) -> {
                                        if (file != null) {
                                            openFileWithChooser(file);
                                        }
                                    },
                                    (error) -> {
                                        LogUtil.e(error);
                                    }
                            );
                }
                return true;
            }
            case R.id.menu_close:
                finish();
                return true;
            case R.id.menu_capture: {
                showCaptureDialog();
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is destroyed here unless the two-press exit in onBackPressed already did it and
        // nulled the field.
        WebViewUtil.webViewSync();

        if (webView != null) {
            WebViewUtil.destroyWebView(webView);
            webView = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pull-to-refresh is enabled only while the main view is scrolled to the very top, e.g. at
        // scrollY 1 it is disabled so that an upward drag scrolls the page.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //현재 ScrollY값에 따라 부모의 터치 이벤트 조절
                if (webView.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (OutOfMemoryError oom) {
            // An OutOfMemoryError while pausing is logged and the activity is finished.
            LogUtil.e(oom);
            finish();
        }
    }
    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * A view whose progress is below 100 is still loading, so it is stopped before reloading; with
     * no view nothing happens.
     */
    private void reloadPage() {
        WebView wv = getCurrentWebView();
        if(wv != null) {
            if (wv.getProgress() != 100) {
                wv.stopLoading();
            }
            reload(wv);
        }
    }

    private void reload(WebView wv) {
        wv.reload();
    }

    /**
     * Runs three steps on the UI thread from a background thread with pauses between them: jump to
     * the bottom, wait 2000 ms, scroll back to the top, wait 1000 ms, then prepare the view and
     * start a full-page capture. callback receives the result from the capture task.
     */
    private void captureFullPage(final ChoiceListener callback) {
        try {
            Snackbar.make(findViewById(android.R.id.content), R.string.msg_wait_a_moment, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Scroll On Capture
        new Thread() {
            @Override
            public void run() {

                // Scroll To Bottom
                LocalWebViewActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        webView.pageDown(true);
                    }
                });
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }

                // Scroll To Top
                LocalWebViewActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        webView.scrollTo(0, 0);
                    }
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }

                // Scroll To Top - start Capture
                LocalWebViewActivity.this.runOnUiThread(new Runnable(){
                    public void run() {
                        WebViewCaptureTask.prepare(webView, new Runnable() {
                            @Override
                            public void run() {
                                // Another capture may have started during the pauses; it is
                                // stopped before this one replaces it.
                                if (captureTask != null) {
                                    captureTask.stopTask();
                                }
                                captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, true, callback);
                                captureTask.startTask();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void showCaptureDialog() {
        final CharSequence[] data = { getString(R.string.capture_current_page), getString(R.string.capture_scroll_capture) };
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(this);
        builder.setItems(data, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 captures the visible page and item 1 the whole scrolled page.
                boolean fullpage = (which == 1);
                if(captureTask != null) {
                    captureTask.stopTask();
                }

                final ChoiceListener callback = new ChoiceListener() {
                    @Override
                    public void onChoice(Object param) {
                        File savedFile = (File)param;
                        // The result may arrive after the activity is gone, and a null file shows
                        // nothing.
                        if(savedFile != null && ActivityUtil.isAlive(LocalWebViewActivity.this)){
                            ToastUtil.show(LocalWebViewActivity.this, savedFile.getAbsolutePath(), Toast.LENGTH_SHORT);
                            showFileActionDialog(savedFile);
                        }
                    }
                };

                if(fullpage) {
                    captureFullPage(callback);
                } else {
                    // The visible-page capture starts 100 ms later from the web view's message
                    // queue.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(captureTask != null) {
                                captureTask.stopTask();
                            }
                            captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, false, callback);
                            captureTask.startTask();
                        }
                    }, 100);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showFileActionDialog(final File file) {
        final CharSequence[] data = { getString(com.dalvero.myedit.R.string.open), getString(R.string.send) };
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(this);
        // Item 0 opens the file in a viewer and item 1 sends it to another app; a single-choice
        // list does not close the dialog on its own, so only the cancel button closes it.
        builder.setSingleChoiceItems(data, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Util.startRelativeViewer(LocalWebViewActivity.this, file, false);
                } else if(which == 1){
                    ArrayList<File> selectedItems = new ArrayList<File>();
                    selectedItems.add(file);
                    String subject = "";
                    Util.sendFileToOtherApp(LocalWebViewActivity.this, selectedItems, subject);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showAddressBar() {
        // Does nothing if the editor is already shown; each time it opens, the editor's listeners
        // are set again.
        if (addressBarSwitcher.getDisplayedChild() != 0) {
            return;
        }
        addressBarSwitcher.setDisplayedChild(1);

        final BackKeyDetectEditText addressEdit = addressBarSwitcher.findViewById(R.id.addressEdit);
        final ImageButton closeAddressBarBtn = addressBarSwitcher.findViewById(R.id.closeAddressBarBtn);
        addressEdit.setFocusable(true);
        addressEdit.setFocusableInTouchMode(true);
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Covers keyboards that send the GO, DONE or SEARCH action, as well as a plain
                    // hardware Enter key press.
                    boolean isEnterDownEvent = ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
                    if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH) || isEnterDownEvent) {
                        // The edited text is copied to the address text because loadAddressBarUrl
                        // reads its URL from there.
                        searchBar.setText(v.getText().toString());
                        loadAddressBarUrl();
                        return true;
                    }
                } finally {
                    addressBarSwitcher.setDisplayedChild(0);
                    KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
                }
                return false;
            }
        });
        addressEdit.setBackKeyListener(new BackKeyDetectEditText.BackKeyListener() {
            @Override
            public void onBackKey() {
                addressBarSwitcher.setDisplayedChild(0);
                KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
            }
        });
        addressEdit.setText(searchBar.getText().toString());
        // The whole address is selected so that typing replaces it.
        addressEdit.setSelection(0, addressEdit.length());
        addressEdit.postDelayed(new Runnable() {
            public void run() {
                if (ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                    return;
                }
                KeyboardUtil.showKeyBoard(LocalWebViewActivity.this, addressEdit, true);
            }
        }, 300);
        closeAddressBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressBarSwitcher.setDisplayedChild(0);
                KeyboardUtil.hideKeyBoard(LocalWebViewActivity.this, addressEdit);
            }
        });
    }

    /**
     * The popup flag is set before setupWebView, which reads it to keep mainChromeClient unchanged
     * and to handle the close URL check.
     */
    private LocalWebView createChildWebView() {
        LocalWebView childWebView = new LocalWebView(LocalWebViewActivity.this);
        childWebView.setPopupWindow(true);
        setupWebView(childWebView);
        childWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return childWebView;
    }

    private WebView getCurrentWebView() {
        // A web view attached in the popup layout takes priority over the main view.
        if(childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            return ((WebView)childBrowserLayout.getChildAt(0));
        } else {
            return webView;
        }
    }

    /**
     * While a popup is attached, back always returns true: it goes back in the popup's history or,
     * when there is none, closes the popup. The main view is only used when no popup is shown.
     */
    private boolean goBackIfPossible() {
        // childBrowser back
        if(childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            final WebView childWebView = (WebView)childBrowserLayout.getChildAt(0);
            if(childWebView.canGoBack()) {
                childWebView.goBack();
            } else {
                closeChildBrowser();
            }
            return true;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    private boolean goForwardIfPossible() {
        WebView wv = getCurrentWebView();
        if(wv != null) {
            if(wv.canGoForward()) {
                wv.goForward();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The results of going back or forward are ignored here, so a button with no history does
        // nothing.
        switch(id) {
            case R.id.browser_back:
                goBackIfPossible();
                break;
            case R.id.browser_forward:
                goForwardIfPossible();
                break;
            case R.id.browser_refresh:

                reloadPage();
                break;
            case R.id.addressBar:
                showAddressBar();
                break;
        }
    }

    // orientation requests are ignored on Android 8.0 (API 26)
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On every other version the call is passed on, and an exception from the platform is
        // logged instead of thrown.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
        {
            try {
                super.setRequestedOrientation(requestedOrientation);
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
        }
    }

    /**
     * Loads the address text into the view in front after 300 ms, stopping any load in progress
     * first; empty text only stops the load.
     */
    private void loadAddressBarUrl() {
        // load the address bar url after 300ms
        searchBar.postDelayed(new Runnable() {
            public void run() {
                if (ActivityUtil.isActivityDestroyed(LocalWebViewActivity.this)) {
                    return;
                }
                searchBar.clearFocus();
                WebView wv = getCurrentWebView();
                if(wv != null) {
                    wv.stopLoading();
                    String url = searchBar.getText().toString();
                    if (StringUtils.isNotNull(url)) {
                        wv.loadUrl(toUrl(url));
                    }
                }
            }
        }, 300);
    }

    /**
     * Open a file with another application
     *
     * @param file the file to open
     */
    private void openFileWithChooser(File file) {
        // A MIME type is looked up only when the file has an extension; otherwise the type stays
        // null and the chooser still offers apps that take the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String extension = FileUtil.getExtension(file);
        String mimetype = null;
        if (StringUtils.isNotNull(extension)) {
            mimetype = MIMETypeMap.getMimeType(extension);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        //if there is no extension or there is no definite mimetype, still try to open the file
        final Uri fileUri = Urix.fromFile(file, intent);
        intent.setDataAndType(fileUri, mimetype);
        // When Urix.mustUseUrix() is true, the URI is also attached as ClipData with an empty
        // label.
        if (Urix.mustUseUrix()) {
            intent.setClipData(ClipData.newRawUri("", fileUri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            // No app can open the file, so a toast is shown and the error logged.
            ToastUtil.show(this, R.string.msg_no_found_launcher);
            LogUtil.e(e);
        }
    }

    /** What was typed in the address bar as a URL: a path opens the local file. */
    private static String toUrl(String text) {
        String s = text.trim();
        if (s.startsWith("/")) {
            return "file://" + s;
        }
        if (URLUtil.isValidUrl(s)) {
            return s;
        }
        return URLUtil.guessUrl(s);
    }
}
