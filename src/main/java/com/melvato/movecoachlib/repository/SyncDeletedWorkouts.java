/*
 * Asks the old API for the workout ids deleted since the stored timestamp, deletes each one from
 * both the completed and the scheduled workout stores, then moves the timestamp forward. The call
 * runs on an IO thread and reports failures only to the log.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import rx.schedulers.Schedulers;

/**
 * Removes from the local database the workouts deleted on the server since the last sync.
 */
public class SyncDeletedWorkouts {

    private static final String TAG = SyncDeletedWorkouts.class.getSimpleName();

    /** Starts at once, in the background. */
    public void execute() {
        final long since = SharedPrefs.getDeletedWorkoutTimestamp();
        // Taken before the request, so deletions made while it is in flight fall inside the next
        // window; with since 1000 and now 2000, the next call asks from 2000.
        final long now = DateTime.now().getMillis() / 1000;
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        api.getDeletedWorkouts(since)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    SafeJsonObject body = new SafeJsonObject(response.body());
                    JsonObject data = body.getJsonObject("response");
                    if (!response.isSuccessful() || !body.getString("status").equals("success") || data == null) {
                        Log.e(TAG, "Failed to fetch deleted workouts");
                        return;
                    }
                    JsonArray deleted = new SafeJsonObject(data).getJsonArray("deleted");
                    if (deleted != null) {
                        CompletedWorkoutRepository completed = new CompletedWorkoutRepository();
                        ScheduledWorkoutRepository scheduled = new ScheduledWorkoutRepository();
                        for (JsonElement id : deleted) {
                            // Each id is tried in both stores, as a long for completed workouts
                            // and as a string for scheduled ones.
                            completed.deleteCompletedWorkout(id.getAsLong());
                            scheduled.deleteScheduledWorkout(id.getAsString());
                        }
                    }
                    // Only reached on success, so after a failure the same window is asked for
                    // again next time; a missing "deleted" array still advances the timestamp.
                    SharedPrefs.setDeletedWorkoutTimestamp(now);
                }, e -> Log.e(TAG, "Failed to fetch deleted workouts: " + e.getMessage()));
    }
}
