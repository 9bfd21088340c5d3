/*
 * Helps manage a WebView's lifetime and cookies. One method detaches a WebView from its parent,
 * clears its children and destroys it, ignoring any failure. Another evaluates JavaScript
 * asynchronously and logs the result. A third flushes CookieManager's cookies to persistent
 * storage.
 */
package org.test.flashtest.util;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * WebView 관련 유틸
 */
public class WebViewUtil {
    private static final String TAG = "WebViewUtil";

    public static void destroyWebView(WebView webView) {
        try {
            // destroy() expects the WebView to be detached from the view system, so it is removed
            // from its parent ViewGroup first.
            final ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
            }
            webView.setFocusable(true);
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
        }

    }

    public static void runJavaScript(WebView webView, String script) {
        // The callback runs asynchronously and receives the script's result as a JSON-encoded
        // string, which is only logged.
        webView.evaluateJavascript(script, value -> {
            LogUtil.d(TAG, value);
        });
    }

    public static void webViewSync() {
        try {
            CookieManager.getInstance().flush(); //saving session cookies & flush cookie to storage
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
