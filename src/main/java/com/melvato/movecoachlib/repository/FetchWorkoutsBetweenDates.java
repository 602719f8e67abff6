/*
 * Requests the server's workouts for a date range, turns the per-day JSON into a day-ordered map
 * of workouts, stores them locally and reports to a Callback. The network call is subscribed on
 * the io scheduler and observed on the main thread. When the status is "success", the response
 * object goes through three steps before onSuccess receives the same map: handleResponseString
 * builds the map, saveWorkouts writes it in the background, and updateLastActivity records the
 * newest day with completed workouts. Each failure is mapped to one Error value. Storage is
 * started, not awaited, so onSuccess can run before the workouts are in the database.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fetches all the workouts (scheduled and completed) between 2 dates and stores them in the app
 * database.
 */

public class FetchWorkoutsBetweenDates {

    private static final String GET_WORKOUT_LIST_REQUEST_GROUP = "GET_WORKOUT_LIST_REQUEST_GROUP";
    private static final String TAG = FetchWorkoutsBetweenDates.class.getSimpleName();

    /**
     * GENERAL means a non-2xx HTTP response. BAD_TOKEN means the body's code equals the token
     * error constant. NO_INTERNET covers any thrown error and any other non-success body.
     */
    public enum Error {GENERAL, BAD_TOKEN, NO_INTERNET}

    ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Both methods run on the main thread because the request is observed there, and one of them
     * is called per request.
     */
    public interface Callback {
        void onSuccess(LinkedHashMap<String, ArrayList<Workout>> responseMap);
        void onError(Error error);
    }

    /**
     * The fetch still runs in full: the workouts are stored and the last activity date is updated.
     * Only the outcome is dropped.
     */
    public void execute(final DateTime dateTimeStart, final DateTime dateTimeEnd) {

        // Run with a callback that ignores the result.
        execute(dateTimeStart, dateTimeEnd, new Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> responseMap) {

            }

            @Override
            public void onError(Error error) {

            }
        });
    }

    /**
     * Both dates are formatted with the shared App formatter. handleResponseString and
     * updateLastActivity find each day in the response by formatting dates the same way, so the
     * formatter must produce the server's per-day keys. The subscription is not kept, so the
     * request cannot be cancelled from here.
     */
    public void execute(final DateTime dateTimeStart, final DateTime dateTimeEnd, final Callback callback) {
        DateTimeFormatter dateTimeFormatter = App.dateTimeFormatter;
        Log.d(TAG, "Fetching workout list: " + dateTimeStart.toString(dateTimeFormatter)
                + " to " + dateTimeEnd.toString(dateTimeFormatter));

        // A new API proxy is created from the shared old-API Retrofit instance on every call.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        Observable<Response<JsonObject>> workoutListRequest = api.getWorkoutsBetweenDates(
                dateTimeStart.toString(dateTimeFormatter),
                dateTimeEnd.toString(dateTimeFormatter));

        // The request runs on the io scheduler and the callback runs on the main thread. A thrown
        // error, such as no connection, is reported as NO_INTERNET.
        workoutListRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> response) {
                        // A non-2xx HTTP status is reported as GENERAL before the body is read.
                        if (!response.isSuccessful()) {
                            callback.onError(Error.GENERAL);
                            return;
                        }
                        SafeJsonObject jsonResponse = new SafeJsonObject(response.body());

                        String status = jsonResponse.getString("status");
                        SafeJsonObject responseObject = jsonResponse.getSafeJsonObject("response");

                        // The status must equal "success" exactly, case included, and the response
                        // object must be present. Otherwise the body's code field chooses between
                        // BAD_TOKEN and NO_INTERNET.
                        if(status.equals("success") && responseObject != null) {
                            String responseString = responseObject.toString();
                            // Integer division drops the milliseconds, so the stored timestamp is
                            // whole seconds since the epoch.
                            SharedPrefs.setWorkoutsTimestamp(DateTime.now().getMillis() / 1000);
                            // The response object is serialised back to a string, and each helper
                            // below parses that string again with org.json.
                            final LinkedHashMap<String, ArrayList<Workout>> responseMap = handleResponseString(responseString, dateTimeStart, dateTimeEnd);
                            // saveWorkouts only starts the write on another thread, so the map
                            // passed to onSuccess may not be stored yet.
                            saveWorkouts(responseMap);

                            updateLastActivity(responseString, dateTimeStart, dateTimeEnd);
                            callback.onSuccess(responseMap);

                        } else {
                            // Any non-success body whose code is not the token error, including a
                            // "success" status with no response object, ends up as NO_INTERNET.
                            if (jsonResponse.getInt("code") == RuncoachAPI.API_CODE_TOKEN_ERROR) {
                                Log.e(TAG, "Expired or invalid token");
                                callback.onError(Error.BAD_TOKEN);
                            } else {
                                callback.onError(Error.NO_INTERNET);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.onError(Error.NO_INTERNET);
                    }
                });
    }

    /**
     * Splits every day's workouts by isCompleted into a completed list and a scheduled list, then
     * stores each list with one repository call, all inside a Completable on the RxJava 2 io
     * scheduler. A workout whose isCompleted is true must be a CompletedWorkout and any other must
     * be a ScheduledWorkout, or the cast throws. Any exception in the action ends the Completable
     * and is only logged.
     */
    private void saveWorkouts(final LinkedHashMap<String, ArrayList<Workout>> map) {

        class WorkoutSaver {

            /**
             * Both repositories are built on the caller's thread when WorkoutSaver is created.
             * Only the storing runs on the io thread.
             */
            final CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
            final ScheduledWorkoutRepository scheduledWorkoutRepository = new ScheduledWorkoutRepository();

            void save() {
                Completable.fromAction(() -> {
                    final ArrayList<CompletedWorkout> allCompleted = new ArrayList<>();
                    final ArrayList<ScheduledWorkout> allSchedules = new ArrayList<>();
                    // Keys come out in insertion order, so the lists are filled day by day in
                    // ascending date order.
                    for (String key : map.keySet()) {

                        final ArrayList<Workout> workoutDayList = map.get(key);
                        //noinspection Convert2streamapi
                        for (Workout workout : workoutDayList) {
                            if (workout.isCompleted()) {
                                allCompleted.add((CompletedWorkout) workout);
                            } else {
                                allSchedules.add((ScheduledWorkout) workout);
                            }
                        }
                    }
                    completedWorkoutRepository.storeCompletedWorkouts(allCompleted);
                    scheduledWorkoutRepository.storeScheduledWorkouts(allSchedules);

                }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(
                        () -> {
                        },
                        e -> Log.e("FATAL", "Failed to store workouts from server!!!"));
            }

        }

        new WorkoutSaver().save();
    }

    /**
     * Walks backwards one day at a time, from the last day of the end date's month toward the
     * first day of the start date's month. It saves the first date it meets, which is the latest
     * one, whose entry has a non-empty complete array, then stops. For example, a start of 10
     * March and an end of 5 April scans from 30 April back toward 1 March, so days outside the
     * requested range are checked too. If no day qualifies, the stored date is left unchanged.
     */
    private void updateLastActivity(String response, DateTime dateTimeStart, DateTime dateTimeEnd) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResponse = null;
        }
        // withMinimumValue and withMaximumValue change only the day of month and keep the original
        // time of day.
        DateTime firstOfMonth = dateTimeStart.dayOfMonth().withMinimumValue();
        DateTime lastOfMonth = dateTimeEnd.dayOfMonth().withMaximumValue();

        DateTime runningDate = lastOfMonth;
        while (!runningDate.isBefore(firstOfMonth)) {
            String runningDateString = runningDate.toString(App.dateTimeFormatter);
            JSONObject dateResponse = jsonResponse.optJSONObject(runningDateString);
            if (dateResponse != null) {
                JSONArray completeWorkouts = dateResponse.optJSONArray("complete");
                if (completeWorkouts != null && completeWorkouts.length() > 0) {
                    SharedPrefs.lastActivityDate(runningDateString);
                    return;
                }
            }
            runningDate = runningDate.minusDays(1);
        }
    }

    /**
     * Walks forward one day at a time from dateTimeStart to dateTimeEnd inclusive. For each day
     * present in the response it builds a list: the assigned workout first, when it has a real
     * logID, then each object in the complete array. A day missing from the response gets no key,
     * while a day present with nothing usable maps to an empty list. For example, 1 to 3 May with
     * only 2 May in the response gives a map with one key. Reassigning dateTimeStart changes only
     * the local reference, because Joda DateTime is immutable.
     */
    private LinkedHashMap<String, ArrayList<Workout>> handleResponseString(String response, DateTime dateTimeStart, DateTime dateTimeEnd) {
        LinkedHashMap<String, ArrayList<Workout>> responseMap = new LinkedHashMap<>();

        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonResponse = null;
        }

        while (!dateTimeStart.isAfter(dateTimeEnd)) {
            String startString = dateTimeStart.toString(App.dateTimeFormatter);
            JSONObject dateResponse = jsonResponse.optJSONObject(startString);
            if (dateResponse != null) {
                ArrayList<Workout> workouts = new ArrayList<>();
                JSONObject scheduledWorkout = dateResponse.optJSONObject("assign");
                // An assignment is kept only when logID is neither empty, as optString returns for
                // a missing key, nor the text null in any letter case.
                if(scheduledWorkout != null && !(scheduledWorkout.optString("logID").equals("")) && !(scheduledWorkout.optString("logID").equalsIgnoreCase("null"))){
                    workouts.add(Workout.newInstance(startString, scheduledWorkout));
                }
                // optJSONArray returns null when "complete" is missing or is not an array, so that
                // day gets no completed workouts.
                JSONArray completedWorkouts = dateResponse.optJSONArray("complete");
                if(completedWorkouts != null){
                    for (int i = 0; i < completedWorkouts.length(); i++) {
                        // Entries that are not JSON objects give null here and are skipped.
                        JSONObject completedWorkoutJSON = completedWorkouts.optJSONObject(i);
                        if(completedWorkoutJSON != null){
                            Workout workout = Workout.newInstance(startString, completedWorkoutJSON);
                            workouts.add(workout);
                        }
                    }
                }

                responseMap.put(startString, workouts);
            }
            // plusDays keeps the time of day, and the loop test compares full instants, not just
            // dates.
            dateTimeStart = dateTimeStart.plusDays(1);
        }
        return responseMap;
    }
}
