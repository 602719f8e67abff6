/*
 * Sets a toolbar as the action bar with its own title view, then opens SubSettingsFragment with
 * the path passed in the intent. The toolbar's navigation button finishes the activity.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SubSettingsFragment;

/**
 * Hosts the settings (SubSettingsFragment) under a toolbar.
 */
public class PPSettingsActivity extends AppCompatActivity {

    private static final String EXTRA_PATH = "EXTRA_PATH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before.
        // The built-in title is hidden so that toolbar_title shows the text instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.tab_settings);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The extra is read only on first creation. On recreation the restored fragment keeps the
        // path it was given.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SubSettingsFragment.newInstance(getIntent().getStringExtra(EXTRA_PATH)))
                    .commit();
        }
    }

    /** path: a settings page to open at once (path_account_settings, ...), or null. */
    public static void startActivity(Context context, String path) {
        // A null path is stored as a null extra, so getStringExtra returns null and the fragment
        // gets null.
        context.startActivity(new Intent(context, PPSettingsActivity.class).putExtra(EXTRA_PATH, path));
    }
}
