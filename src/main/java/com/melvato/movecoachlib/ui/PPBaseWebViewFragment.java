/*
 * Base for screens showing a web page behind a loading view. onCreateView builds and configures
 * the WebView, and a subclass then calls initWebview, which registers its JavaScript bridge and
 * loads through setUrl. setUrl shows the spinner and loads a cache-busting URL. When the load
 * ends, onPageFinished crossfades the page in and clears history once, while onReceivedError swaps
 * in a disconnected fragment. A page finishing while paused is replayed in onResume, and WebView
 * state survives recreation through the saved bundle.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.Log;

import java.util.UUID;

public class PPBaseWebViewFragment extends PPBaseFragment {

    private static final String TAG = PPBaseWebViewFragment.class.getSimpleName();

    protected WebView mWebview;
    private View mLoading;
    /**
     * Cleared by a load error so later finished pages leave the disconnected view in place instead
     * of crossfading; setUrl sets it back.
     */
    protected boolean mLoadSuccess = true;
    /**
     * Generated fresh per view so the disconnected fragment goes into this instance's container
     * even when several of these fragments use the same layout.
     */
    private int mUniqueContainerId;
    /**
     * Set by setUrl and consumed by the next finished page, so back history starts at the latest
     * page set in code.
     */
    private boolean mClearHistory = false;
    private boolean mFinishedWhilePaused = false;
    private WebViewClient mWebViewClient;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    public boolean isYoutubeVideo = false;

    private static final String DISCONNECT_FRAG = "DISCONNECT_FRAG";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppweb_view, container, false);

        mWebview = (WebView) view.findViewById(R.id.webview);
        mLoading = view.findViewById(R.id.loading);
        mUniqueContainerId = View.generateViewId();
        view.findViewById(R.id.webview_container).setId(mUniqueContainerId);

        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        mWebview.getSettings().setDomStorageEnabled(true); // enable localStorage

        // prevent copying to clipboard and text selection
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming each long press stops text selection from starting.
                return true;
            }
        });

        mWebview.setHorizontalScrollBarEnabled(false);

        mWebview.setWebViewClient(mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(isPaused()){
                    Log.i(TAG, "Webview finished loading but fragment is paused!");
                    // The page is shown when the fragment resumes.
                    mFinishedWhilePaused = true;
                    return;
                }
                if(mLoadSuccess) {
                    Log.i(TAG, "Hiding spinner, showing webview");
                    App.crossfadeViews(mWebview, mLoading);
                }
                if(mClearHistory){
                    Log.d(TAG, "clearing webview history");
                    mClearHistory = false;
                    mWebview.clearHistory();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(isPaused()){
                    return;
                }

                Log.e(TAG, "Error loading webview: " + description);

                // The disconnected view is a child fragment put into this instance's own
                // container.
                Fragment newFragment = new PPDisconnectedFragment();
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                        .replace(mUniqueContainerId, newFragment, DISCONNECT_FRAG)
                        .commitAllowingStateLoss();
                App.crossfadeViews(null, mLoading);

                mLoadSuccess = false;
            }
        });

        if(isYoutubeVideo){
            mWebview.setWebChromeClient(new VideoWebChromeClient(getActivity(), mWebview));
        } else {
            mWebview.setWebChromeClient(new WebChromeClient());
        }

        Log.i(TAG, "Webview User Agent: " + mWebview.getSettings().getUserAgentString());

        return view;

    }

    public WebView initWebview(String url, Object jsInterface, boolean keepPadding) {
        Log.d(TAG, "initializing webview: " + url);

        // Returns null when called before onCreateView has created the WebView.
        if(mWebview == null){
            Log.e(TAG, "initWebView called before WebView was initialized");
            return null;
        }

        // A null url registers the bridge without loading a page.
        if(url != null) {
            setUrl(url);
        }

        // Pages see jsInterface as the global App, with its @JavascriptInterface methods callable.
        mWebview.addJavascriptInterface(jsInterface , "App" );
        if (!keepPadding) {
            // Unless keepPadding is set, the WebView's direct parent loses all its padding.
            View parent = (View) (mWebview.getParent());
            parent.setPadding(0, 0, 0, 0);
        }
        return mWebview;
    }

    public WebView initWebview(String url, Object jsInterface) {
        return initWebview(url, jsInterface, false);
    }

    public void setUrl(String url){
        if(mWebview == null) return;

        // Each new URL resets both flags and removes a disconnected fragment left from an earlier
        // failed load.
        mClearHistory = true;
        mLoadSuccess = true;
        Fragment disconnectFrag = getChildFragmentManager().findFragmentByTag(DISCONNECT_FRAG);
        if(disconnectFrag != null){
            getChildFragmentManager().beginTransaction().remove(disconnectFrag).commitAllowingStateLoss();
        }
        Log.i(TAG, "Hiding webview, showing loading spinner");
        mWebview.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);

        // make the url unique so webview doesn't cache results.
        mWebview.loadUrl(url+(url.contains("?") ? "&" : "?")+"rnd="+ UUID.randomUUID().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the deferred onPageFinished so the page is revealed and history cleared now.
        if (mFinishedWhilePaused) {
            mFinishedWhilePaused = false;
            mWebViewClient.onPageFinished(mWebview, mWebview.getUrl());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mWebview != null) {
            mWebview.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on recreation, restoring the history saved in onSaveInstanceState into the WebView.
        if(savedInstanceState != null) {
            mWebview.restoreState(savedInstanceState);
        }
    }
}
