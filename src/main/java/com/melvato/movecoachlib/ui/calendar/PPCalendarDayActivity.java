/*
 * Opens PPCalendarScheduledWorkoutFragment with a scheduled workout and a completed-workout id,
 * both passed as intent extras by startActivity. The activity keeps no state of its own.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ScheduledWorkout;

/**
 * Hosts a calendar day's scheduled workout (PPCalendarScheduledWorkoutFragment); each of its
 * actions closes this screen.
 */
public class PPCalendarDayActivity extends AppCompatActivity {

    private static final String EXTRA_WORKOUT = "EXTRA_WORKOUT";
    private static final String EXTRA_WORKOUT_ID = "EXTRA_WORKOUT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout);
        // Extras are read only on first creation; after recreation, the restored fragment keeps
        // the arguments it got.
        if (savedInstanceState == null) {
            ScheduledWorkout workout = getIntent().getParcelableExtra(EXTRA_WORKOUT);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, PPCalendarScheduledWorkoutFragment.newInstance(workout,
                            getIntent().getStringExtra(EXTRA_WORKOUT_ID)))
                    .commit();
        }
    }

    public static void startActivity(Context context, ScheduledWorkout workout, String completedWorkoutId) {
        // completedWorkoutId may be empty, because the day row passes "" when no workout was done
        // that day.
        context.startActivity(new Intent(context, PPCalendarDayActivity.class)
                .putExtra(EXTRA_WORKOUT, workout).putExtra(EXTRA_WORKOUT_ID, completedWorkoutId));
    }
}
