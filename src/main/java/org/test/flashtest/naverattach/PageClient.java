/*
 * Follows page loads in the activity's WebView. On start it shows the pulsing loading bar; on
 * finish it schedules hiding the bar and records the URL and its decoded form. On a new URL it
 * resets script state and, while autoWrite holds, posts DelayedWriteTask. A finished new-mail page
 * triggers one delayed reload, guarded by the activity's reloaded flag.
 */
package org.test.flashtest.naverattach;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.WebViewUtil;

class PageClient extends WebViewClient {
    final NaverAttachFileActivity activity;
    PageClient(NaverAttachFileActivity a) {
        activity = a;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogUtil.d(activity.TAG, url);
        if (activity.loadingBar.getVisibility() != View.GONE) {
            activity.loadingBar.removeCallbacks(activity.hideProgressTask);
            // Hiding is re-posted one second after each finish, so during a redirect chain the bar
            // stays up until the last page has been settled for a second.
            activity.loadingBar.postDelayed(activity.hideProgressTask, 1000);
        }

        if (url != null) {
            activity.searchBar.setText(url);
        }

        try {
            // A malformed percent sequence throws IllegalArgumentException. decodedUrl is then set
            // to empty, which DelayedWriteTask treats as not being on the write page.
            activity.decodedUrl = URLDecoder.decode(url, "UTF-8");
            LogUtil.d(activity.TAG, activity.decodedUrl);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LogUtil.e(e);
            activity.decodedUrl = "";
        }

        try {
            // Only a URL that differs from lastUrl counts as new. Reloading the same URL keeps
            // uploadIndex and the script state.
            if (!url.equals(activity.lastUrl)) {
                activity.resetScriptState();
                if (activity.autoWrite && url.startsWith("https://m.mail.naver.com")) {
                    // click write button
                    activity.webView.postDelayed(new DelayedWriteTask(this), 500);
                }
            }

            if (url.contains("https://m.mail.naver.com/mobile/new-mail/new")) {
                if (!activity.reloaded) {
                    if (activity.reloadTask == null) {
                        activity.reloadTask = () -> {
                            if (ActivityUtil.isAlive(activity)) {
                                activity.reloaded = true;
                                activity.webView.reload();
                            }
                        };
                    }
                    // Removing before posting keeps at most one reload pending when several loads
                    // finish within 300 ms.
                    activity.webView.removeCallbacks(activity.reloadTask);
                    activity.webView.postDelayed(activity.reloadTask, 300);
                }
            }

        } finally {
            // In the finally block, lastUrl advances even when the checks above throw.
            activity.lastUrl = url;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // The bar is shown only if it is hidden. A pending hide is cancelled first, so an earlier
        // finish cannot hide the bar in the middle of this load.
        if (activity.loadingBar.getVisibility() != View.VISIBLE) {
            activity.loadingBar.removeCallbacks(activity.hideProgressTask);
            activity.loadingBar.setVisibility(View.VISIBLE);
            activity.loadingBar.startPulse();
        }
        if (url != null) {
            activity.searchBar.setText(url);
        }

        WebViewUtil.webViewSync();
    }

}
