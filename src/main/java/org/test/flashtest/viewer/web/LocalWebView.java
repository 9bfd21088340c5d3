package org.test.flashtest.viewer.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The local web viewer's WebView. A popup one (a child window a page opened) knows the URLs that
 * mean "close this window".
 */
public class LocalWebView extends WebView {

    private boolean popupWindow = false;

    public LocalWebView(Context context) {
        super(context);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPopupWindow(boolean popupWindow) {
        this.popupWindow = popupWindow;
    }

    public boolean isPopupWindow() {
        return popupWindow;
    }

    /** A popup that goes to a blank page or runs window.close() is done. */
    public boolean isCloseUrl(Context context, String url) {
        if (url == null) {
            return false;
        }
        String u = url.trim().toLowerCase();
        return u.equals("about:blank") || (u.startsWith("javascript:") && u.contains("close()"));
    }
}
