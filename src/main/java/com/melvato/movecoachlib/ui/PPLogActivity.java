/*
 * Opens one PPLogFragment for today's date and acts as its listener, so the fragment's add
 * callback ends the activity. startActivity is the way in and passes no extras.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;

/**
 * Hosts the log-a-workout choices for today (PPLogFragment); picking one closes this screen.
 */
public class PPLogActivity extends AppCompatActivity implements PPLogFragment.PPLogFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and replacing it again would throw away its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, PPLogFragment.newInstance(App.today()))
                    .commit();
        }
    }

    @Override
    public void onStartActivityForAdd() {
        finish();
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PPLogActivity.class));
    }
}
