/*
 * Shows the server's page on how points are earned in a plain dialog, loaded into the layout's web
 * view, which the close button dismisses.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;

/**
 * How points are earned: the server's page, with a close button.
 */
public class PointsInfoDialog extends Dialog {

    public PointsInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the web view and close button below are looked up
        // in it.
        setContentView(R.layout.leaderboard_info_dialog);
        ((WebView) findViewById(R.id.webview)).loadUrl(RuncoachAPI.getPointsInfoUrl());
        findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
    }
}
