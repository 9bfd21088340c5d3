/*
 * Shows a WebView on the mobile mail host so that files shared into the app can be handed to the
 * page's upload picker. onCreate gathers the shared files into uriList and finishes at once if
 * there are none. Otherwise it sets up the WebView, loads the mail host and shows a guide. After
 * each new load, PageClient posts a compose click. The script button or deliverUploadResult clicks
 * the page's attach button. When a mail-host page opens a file chooser, onShowFileChooser keeps
 * its callback and scheduleUpload answers it with the collected URIs 500 ms later. lastUrl,
 * decodedUrl, autoWrite, reloaded and the upload state are shared with PageClient and
 * DelayedWriteTask.
 */
package org.test.flashtest.naverattach;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.norlario.LazyImageSpan;

import resolver.UriPathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.WebViewUtil;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(16)
public class NaverAttachFileActivity extends MyAppCompatActivity implements View.OnClickListener {

    String TAG = "NaverAttachFileActivity";
    private final String homeUrl = "https://m.mail.naver.com/mobile/new-mail/new";
    WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    TextView searchBar;
    private Button scriptButton;
    /**
     * Static raw list of File objects. When it has entries at an ACTION_SEND_MULTIPLE launch, it
     * is used instead of the intent's stream extras. collectAttachments and onDestroy both clear
     * it, so its entries serve one launch only.
     */
    public static ArrayList sharedFiles = new ArrayList();

    /**
     * Package-private because PageClient shows and hides it around page loads.
     */
    RainbowProgresssBar loadingBar;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeLayout;

    /**
     * URL of the last finished page, written by PageClient in its finally block. PageClient
     * compares each finished URL with it to tell a new page from a repeat of the same one.
     */
    String lastUrl;
    /**
     * Decoded form of the last finished URL, or empty when decoding failed. DelayedWriteTask reads
     * it to see whether the write page is already open.
     */
    String decodedUrl;

    /**
     * singleUploadCallback answers one URI per call, chosen by uploadIndex. filePathCallback is
     * the chooser callback from onShowFileChooser; it is answered once with every URI and then
     * cleared.
     */
    private ValueCallback singleUploadCallback;
    private ValueCallback filePathCallback;

    /**
     * Stays true until the user presses back or DelayedWriteTask clicks compose. While it is true,
     * PageClient schedules a compose click after each new load on the mail host.
     */
    boolean autoWrite = true;
    /**
     * Content URIs made from FileManagerProvider.baseUri plus each encoded file path. Only
     * collectAttachments fills it, and deliverUploadResult hands it to the page.
     */
    private ArrayList uriList = new ArrayList();
    /**
     * While this is true, the script button does nothing. resetScriptState sets it back to false
     * on every new page.
     */
    private AtomicBoolean scriptRunning = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.naver_attach_file_activity);

        toolbar = this.findViewById(R.id.toolbar);
        swipeLayout = this.findViewById(R.id.swipeLayout);

        backButton = this.findViewById(R.id.browser_back);
        forwardButton = this.findViewById(R.id.browser_forward);
        refreshButton = this.findViewById(R.id.browser_refresh);
        searchBar = this.findViewById(R.id.browser_searchbar);
        loadingBar = this.findViewById(R.id.loadingPB);

        webView = this.findViewById(R.id.webView);

        scriptButton = this.findViewById(R.id.scriptBtn);
        //force apply margin
        int margin = (int) ScreenUtil.convertDpToPixel(5);
        // The cast requires the button's parent to be a LinearLayout. The 5 dp margin is converted
        // to pixels and applied in code, together with a rounded background.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scriptButton.getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        scriptButton.setLayoutParams(layoutParams);
        scriptButton.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
        scriptButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        setSupportActionBar(toolbar);

        // 공유된 파일이 있는지 확인
        if (!collectAttachments()) {
            // Returning right after finish() skips the WebView setup and the guide dialog when no
            // shared file could be found.
            finish();
            return;
        }

        // The WebView is set up before the dialog, so the home page starts loading behind the
        // guide.
        initWebView();
        showGuideDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * invoked only during Activity is visiable
     */
    @Override
    protected void onStart() {
        // The listener is kept in scrollListener so that onStop can remove this same instance. It
        // is therefore active only between onStart and onStop.
        super.onStart();
        // SwipeRefreshLayout
        swipeLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is on only while the page is scrolled to the very top. Farther
                // down, a downward swipe scrolls the page instead of reloading it.
                if (webView.getScrollY() == 0) {
                    swipeLayout.setEnabled(true);
                } else {
                    swipeLayout.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onStop() {
        swipeLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any leftover static entries so that a later launch does not pick them up.
        sharedFiles.clear();

        WebViewUtil.webViewSync();
        if(webView != null) {
            // webView is set to null afterwards, so later posted tasks and the bridge that check
            // for null skip their work.
            WebViewUtil.destroyWebView(webView);
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Any back press stops later automatic compose clicks, even one that only steps back
        // inside the page.
        autoWrite = false;
        // Back steps through the web history first. The activity closes only when there is no page
        // to go back to.
        if (goBackInWeb()) {
            return;
        }
        WebViewUtil.webViewSync();
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initWebView() {
        final NaverAttachFileActivity activity = this;

        // pageClient and chromeClient are field initializers, so both already exist when onCreate
        // reaches this point.
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        CookieManager cookieManager = CookieManager.getInstance();
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.setAcceptCookie(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Text zoom is fixed at 100 percent so the system font size does not rescale the page.
        webView.getSettings().setTextZoom(100);

        // add javascript interface
        webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
        WebView.setWebContentsDebuggingEnabled(true);

        // The pull distance is 150 dp turned into pixels with the screen density. For example, at
        // density 3.0 this gives 450 px.
        swipeLayout.setDistanceToTriggerSync((int) (150 * getResources().getDisplayMetrics().density)); // in pixels
        swipeLayout.setClipChildren(false);
        swipeLayout.setClipToPadding(false);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The refresh spinner is dismissed at once; loadingBar shows progress instead,
                // because onPageStarted makes it visible.
                swipeLayout.setRefreshing(false);
                activity.refreshPage();
            }
        });

        // PageClient posts this task one second after a page finishes and cancels it when a new
        // page starts. The bar hides only when no new load follows within that second.
        hideProgressTask = new Runnable() {

            @Override
            public void run() {
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar.stopPulse();
                }
            }
        };

        // LOAD HOME PAGE
        loadHomePage();
    }

    /**
     * Loads the mail host root with extra headers: a Referer, a content-type entry and a desktop
     * browser User-Agent. Headers passed to loadUrl apply to this first request only.
     */
    private void loadHomePage() {
        Map extraHeaders = new HashMap();
        extraHeaders.put("Referer", "http://static.nid.naver.com/login.nhn?svc=wme&amp;url=http%3A%2F%2Fwww.naver.com&amp;t=20120425");
        extraHeaders.put("ContentType", "header_ConType = \"application/x-www-form-urlencoded\";");
        extraHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:48.0) Gecko/20100101 Firefox/48.0");

        webView.loadUrl("https://m.mail.naver.com", extraHeaders);
    }

    /**
     * return true if some attachments are exist
     */
    private boolean collectAttachments() {
        // Cleared first so a repeated call starts with an empty list.
        uriList.clear();
        Intent intent = this.getIntent();
        if (intent != null) {
            // ACTION_SEND_MULTIPLE takes files from the static sharedFiles list if it has entries,
            // otherwise from the intent's EXTRA_STREAM list. ACTION_SEND reads a single
            // EXTRA_STREAM URI. A null intent or any other action collects nothing.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                // 1. save 방식
                if (sharedFiles.size() > 0) {
                    for (Iterator it = sharedFiles.iterator(); it.hasNext(); ) {
                        File file = (File) it.next();
                        // Files that no longer exist are skipped without notice.
                        if (file.exists()) {
                            // The path is encoded with '/' kept and appended to the provider base.
                            // For example, /sdcard/My File.txt becomes baseUri +
                            // /sdcard/My%20File.txt.
                            uriList.add(Uri.parse(FileManagerProvider.baseUri + Uri.encode(file.getPath(), "/")));
                        }
                    }
                    // Clearing the static list here means it feeds only this one collection.
                    sharedFiles.clear();
                } else {
                    // 2. share 방식
                    ArrayList list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Uri uri = (Uri) list.get(i);
                            String path = null;
                            try {
                                // If the resolver throws, the error is logged and path stays null.
                                // That URI is then skipped and the loop goes on with the rest.
                                path = UriPathResolver.getPath(this, uri);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                            if (StringUtils.isNotNull(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    uriList.add(Uri.parse(FileManagerProvider.baseUri + Uri.encode(file.getPath(), "/")));
                                }
                            }
                        }
                    }
                }
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    String path = null;
                    try {
                        path = UriPathResolver.getPath(this, uri);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (StringUtils.isNotNull(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            uriList.add(Uri.parse(FileManagerProvider.baseUri + Uri.encode(file.getPath(), "/")));
                        }
                    }
                }
            }
        }

        // True when at least one existing file was collected. onCreate closes the screen
        // otherwise.
        return uriList.size() > 0 ? true : false;
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    Runnable hideProgressTask;
    /**
     * PageClient creates this task on first use and reuses it, so removeCallbacks can cancel a
     * reload that is still pending.
     */
    Runnable reloadTask;
    /**
     * Set when the delayed reload runs. Once it is true, PageClient schedules no more reloads of
     * the new-mail page, so that reload runs at most once per activity.
     */
    boolean reloaded;

    /**
     * Writes the contents to a new file named config_<current millis>.txt in the external storage
     * root, using the default charset. A write error is logged, not thrown.
     */
    private void saveHtmlToFile(String contents) {
        File root = Environment.getExternalStorageDirectory();
        File configFile = new File(root, "config_" + System.currentTimeMillis() + ".txt");
        try {
            FileOutputStream fos = new FileOutputStream(configFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
            myOutWriter.append(contents);

            myOutWriter.close();

            fos.flush();
            fos.close();
        } catch (IOException e) {
            LogUtil.e("Exception", "File write failed: " + e.toString());
        }
    }

    private void clickAttachButton() {
        // The script waits one second, then clicks the first page button whose trimmed text is the
        // attach label, written with or without a space. Nothing happens if no button matches.
        String text =
            "setTimeout( function() {"
            + "const buttons = document.querySelectorAll('button');"
            + "for (const button of buttons) {"
            + "    const text = button.innerText.trim();"
            + "    if (text === '파일 첨부' || text === '파일첨부') {"
            + "        button.click();"
            + "        break;"
            + "    }"
            + "}"
            + "}, 1000);";
        // Skipped once onDestroy has set webView to null.
        if (webView != null) {
            WebViewUtil.runJavaScript(webView, text);
        }
    }

    // BUTTON EVENT Implementation
    @Override
    public void onClick(View btnView) {

        // Back and forward here ignore the boolean result. onBackPressed, by contrast, uses it to
        // decide whether to close the activity.
        switch (btnView.getId()) {
            case R.id.browser_back:
                goBackInWeb();
                break;

            case R.id.browser_forward:
                goForwardInWeb();
                break;

            case R.id.browser_refresh:
                refreshPage();
                break;
            case R.id.scriptBtn:
                runAttachScript();
                break;
        }
    }

    /**
     * Time of the last accepted script click in milliseconds. It starts at 0, so the first click
     * always passes the interval test.
     */
    private long lastScriptTime;

    private void runAttachScript() {
        if (!scriptRunning.get()) {
            long intervalMs = System.currentTimeMillis() - lastScriptTime;
            // A tap less than 2000 ms after the last accepted one is dropped and does not reset
            // the timer. For example, a tap at 1500 ms does nothing, and one at 2100 ms runs.
            if (intervalMs >= 2000) {
                lastScriptTime = System.currentTimeMillis();
                clickAttachButton();
            }
        }
    }

    private void refreshPage() {
        if (webView != null) {
            int progress = webView.getProgress();
            // A load still in progress, with progress below 100, is stopped before the reload.
            if (progress != 100) {
                webView.stopLoading();
            }

            reloadView(webView);
        }
    }

    private void reloadView(WebView wv) {
        wv.reload();
    }

    /**
     * Index into uriList of the URI the single-file callback gets next. resetScriptState sets it
     * back to 0 on every new page.
     */
    private int uploadIndex = 0;

    final void clickWriteButton() {
        // Clicks every element with the class btn_write, not only the first one.
        String js = "javascript: {" +
                "var button = document.getElementsByClassName(\"btn_write\");" +
                "for (var i=0;i<button.length; i++) {\n" +
                "    button[i].click();\n" +
                "};" +
                "}";
        WebViewUtil.runJavaScript(webView, js);
    }

    private void scheduleUpload() {
        if (uriList.size() > 0) {
            // The chooser is answered 500 ms later on the WebView's message queue, not inside
            // onShowFileChooser. Nothing is posted when uriList is empty.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliverUploadResult();
                }
            }, 500);
        }
    }

    /**
     * Called by PageClient each time a page with a new URL finishes.
     */
    final void resetScriptState() {
        scriptRunning.set(false);
        uploadIndex = 0;
    }

    private boolean goBackInWeb() {
        // Returns true only when a step back was actually taken.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    private boolean goForwardInWeb() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
            return true;
        } else {
            return false;
        }
    }

    // DEFINE MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.naver_attach_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem = menu.findItem(R.id.menu_top);
        MenuItem bottomItem = menu.findItem(R.id.menu_bottom);
        MenuItem closeItem = menu.findItem(R.id.menu_close);

        if (topItem != null) {
            LazyImageSpan imageSpan = new LazyImageSpan(this, R.drawable.ic_format_vertical_align_top_black_36);
            // The two leading spaces give the image span something to replace. The span covers
            // index 0 to 1, the first space, and the second space separates the icon from the
            // label.
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Top");
            ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            topItem.setTitle(ssb);
        }
        if (bottomItem != null) {
            LazyImageSpan imageSpan = new LazyImageSpan(this, R.drawable.ic_format_vertical_align_bottom_black_36);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Bottom");
            ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bottomItem.setTitle(ssb);
        }
        if (closeItem != null) {
            LazyImageSpan imageSpan = new LazyImageSpan(this, R.drawable.ic_close_black_36);
            String title = getString(R.string.close_btn);
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + title);
            ssb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            closeItem.setTitle(ssb);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Top scrolls to the page origin. Bottom calls pageDown(true), which jumps to the end of
        // the page rather than moving one screen.
        switch (item.getItemId()) {
            case R.id.menu_close:
                finish();
                return (true);
            case R.id.menu_top:
                webView.scrollTo(0, 0);
                return (true);
            case R.id.menu_bottom:
                webView.pageDown(true);
                return (true);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showGuideDialog() {
        final NaverAttachFileActivity activity = this;
        // The guide is HTML with two img tags whose src names are filled in by String.format. The
        // ImageGetter turns each name into a drawable at half its intrinsic size.
        CharSequence msgCS = TextUtils.concat(Html.fromHtml(
                String.format("1) 로그인 합니다.<p></p>"
                        + "2) 글쓰기 모드로<img src=\"%s\" width=240 height=45> 이동합니다.<p></p>"
                        + "3) (화면하단) '파일 업로드' 버튼을 클릭<p></p>"
                        + "4) (상단우측) '파일첨부' 아이콘을<img src=\"%s\" width=100 height=100> 클릭<p></p>"
                        + "파일 업로드가 시작됩니다.<p></p>" + "(# 간혹 실패시, 처음부터 재시도 하면 정상 작동 합니다.)",
                        "naver_write",
                        "naver_attach_clip"
                        ),
                new Html.ImageGetter() {

                    @Override
                    public Drawable getDrawable(String source) {
                        // An unmatched source name returns this drawable with no levels and empty
                        // bounds, so that image shows nothing instead of failing.
                        LevelListDrawable d = new LevelListDrawable();
                        if ("naver_write".equals(source)) {
                            Drawable empty = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.naver_write, null);
                            d.addLevel(0, 0, empty);
                            // Halving the intrinsic size means, for example, that a 480x90 px
                            // resource is drawn at 240x45.
                            d.setBounds(0, 0, empty.getIntrinsicWidth() / 2, empty.getIntrinsicHeight() / 2);
                        } else if ("naver_attach".equals(source)) {
                            Drawable empty = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.naver_attach, null);
                            d.addLevel(0, 0, empty);
                            d.setBounds(0, 0, empty.getIntrinsicWidth() / 2, empty.getIntrinsicHeight() / 2);
                        } else if ("naver_attach_clip".equals(source)) {
                            Drawable empty = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.naver_attach_clip, null);
                            d.addLevel(0, 0, empty);
                            d.setBounds(0, 0, empty.getIntrinsicWidth() / 2, empty.getIntrinsicHeight() / 2);
                        }
                        return d;
                    }
                }, null));

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(this);
        builder.setMessage(msgCS);
        // The handler is empty, so the OK button only closes the dialog.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        TextView tv = dialog.findViewById(android.R.id.message);
        if (tv != null) {
            tv.setText(tv.getText());
        }
    }

    /**
     * Web Chrome Client
     */
    WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            StringUtils.isNotNull(title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            LogUtil.d(TAG, "openFileChooser");
            // A chooser opened from a page outside the https mail host gets false here, which
            // leaves the request to WebView's default handling.
            if (!isMailPage(webView.getUrl())) {
                return false;
            }
            // The callback is stored on the activity so that deliverUploadResult can answer it.
            // Returning true promises WebView that it will be called.
            NaverAttachFileActivity.this.filePathCallback = filePathCallback;
            scheduleUpload();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // Every requested resource is granted only when the origin is https on the mail host.
            // Anything else, including a null origin, is denied.
            if (origin != null && isMailPage(origin.toString())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

    };

    private static boolean isMailPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Both scheme and host must match exactly, ignoring letter case. A plain http URL or any
        // other host, subdomains included, returns false.
        return "https".equalsIgnoreCase(uri.getScheme()) && "m.mail.naver.com".equalsIgnoreCase(uri.getHost());
    }

    private void deliverUploadResult() {
        // A multi-file chooser gets all URIs in one array and is cleared, so it is answered once.
        // Otherwise the single-file callback gets the URI at uploadIndex.
        if (filePathCallback != null) {
            Uri[] ret = new Uri[uriList.size()];
            // The array is presized to the list's length, so toArray fills it in place in list
            // order.
            ret = (Uri[]) uriList.toArray(ret);
            filePathCallback.onReceiveValue(ret);
            filePathCallback = null;
        } else if (singleUploadCallback != null) {
            if (uriList.size() > uploadIndex) {
                singleUploadCallback.onReceiveValue(uriList.get(uploadIndex));
                singleUploadCallback = null;
                // For example, with 3 URIs and uploadIndex 0, 2 > 0, so the attach button is
                // clicked again to open the next chooser. With 1 URI nothing follows.
                if ((uriList.size() - 1) > uploadIndex) {
                    clickAttachButton();
                }
            }
        }
    }

    /* PAGE CLIENT */
    WebViewClient pageClient = new PageClient(this);

    /**
     * initWebView registers this with the page's JavaScript under the name HtmlViewer.
     */
    class HtmlViewerBridge {
        private Context context;

        HtmlViewerBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showHTML(final String title, final String html) {
            // Called on the bridge's thread; the page shown is read on the main thread, and only
            // the mail page may save.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView == null || !isMailPage(webView.getUrl())) {
                        return;
                    }
                    LogUtil.d(TAG, html);
                    // The saved text is the title wrapped in double asterisks, a blank line, then
                    // the raw HTML.
                    String output = "**" + title + "**" + "\n\n" + html;
                    saveHtmlToFile(output);
                }
            });
        }
    }

}
