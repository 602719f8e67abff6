/*
 * Holds a Context so callers can open the workout summary screen for a workout id, passing both
 * notify flags through unchanged.
 */
package com.melvato.movecoachlib.ui;

import android.content.Context;

import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;

public class Navigator {

    private Context context;

    public Navigator(Context context){
        this.context = context;
    }

    public void navigateToWorkoutSummary(String workoutId, boolean notifyRR, boolean notifyStrava) {
        WorkoutSummaryActivity.startWorkoutSummary(context, workoutId, notifyRR, notifyStrava);
    }

}
