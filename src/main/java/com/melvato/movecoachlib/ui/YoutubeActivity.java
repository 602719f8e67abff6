/*
 * Loads the URL from the intent into a WebView with JavaScript on and media allowed to start
 * without a tap. VideoWebChromeClient handles full screen.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.R;

/**
 * Plays a workout's video: its page in a WebView whose video can go full screen.
 */
public class YoutubeActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The client gets the WebView so it can hide it while the video covers the window.
        webView.setWebChromeClient(new VideoWebChromeClient(this, webView));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    public static void startActivity(Context context, String url) {
        context.startActivity(new Intent(context, YoutubeActivity.class).putExtra(EXTRA_URL, url));
    }
}
