package org.test.flashtest.viewer.web;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client that shows an HTML5 video full screen: the video's view goes into videoLayout,
 * the page's own views are hidden, and the fullscreen listener is told so the activity can hide
 * its bars. Back leaves full screen first.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View nonVideoView;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final WebView webView;

    private boolean videoFullscreen = false;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback fullscreenListener;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoView = nonVideoView;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(ToggledFullscreenCallback listener) {
        this.fullscreenListener = listener;
    }

    public boolean isVideoFullscreen() {
        return videoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        videoFullscreen = true;
        if (nonVideoView != null) {
            nonVideoView.setVisibility(View.INVISIBLE);
        }
        if (videoLayout != null) {
            videoLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            videoLayout.setVisibility(View.VISIBLE);
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!videoFullscreen) {
            return;
        }
        videoFullscreen = false;
        if (videoLayout != null) {
            videoLayout.setVisibility(View.INVISIBLE);
            videoLayout.removeView(videoView);
        }
        if (nonVideoView != null) {
            nonVideoView.setVisibility(View.VISIBLE);
        }
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        videoView = null;
        videoViewCallback = null;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /** @return true when back was used to leave full screen */
    public boolean handleBackPressed() {
        if (videoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
