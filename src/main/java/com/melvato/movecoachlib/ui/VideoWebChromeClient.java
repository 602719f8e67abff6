/*
 * Puts the full-screen view handed over by the WebView on top of the window's decor view, and
 * hides the WebView until asked to hide that view again. customView and customViewCallback hold
 * the one view shown at a time.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Lets a page's video go full screen: the video's view covers the window until it ends.
 */
public class VideoWebChromeClient extends WebChromeClient {

    private final Activity activity;
    private final WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoWebChromeClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one view is shown at a time: a second request is refused at once by telling its
        // callback the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        // The callback is told last, after the view is off the window and the WebView shows again.
        customViewCallback.onCustomViewHidden();
    }
}
