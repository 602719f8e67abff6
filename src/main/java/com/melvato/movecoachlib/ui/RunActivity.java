/*
 * A one-second tick on the main thread and each GPS fix both call onProgress. onProgress reads the
 * elapsed time and summed distance, ends stages, speaks splits and refreshes the labels. The
 * tracking fields are touched only on the main thread. Calls go in order: start, then pause and
 * resume pairs, then finishWorkout from the stop dialog. finishWorkout builds a CompletedWorkout
 * from the recorded path and stage intervals.
 */
package com.melvato.movecoachlib.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.UploadWorkout;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * The workout tracker: counts time and, from the location updates, distance; steps through the
 * workout's stages and calls out each stage and split; pauses, resumes and stops. On stop the
 * workout is stored, uploaded, and its summary opens.
 */
public class RunActivity extends AppCompatActivity implements LocationListener, TextToSpeech.OnInitListener {

    private static final String TAG = RunActivity.class.getSimpleName();
    private static final String EXTRA_WORKOUT = "EXTRA_WORKOUT";
    private static final int REQUEST_LOCATION = 301;

    /**
     * The handler is bound to the main looper, so tick runs on the UI thread alongside the
     * location callbacks and can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * tick reposts itself every second until finishWorkout or onDestroy removes it. It keeps
     * running while paused, so the labels still refresh.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onProgress();
            handler.postDelayed(this, 1000);
        }
    };

    private ScheduledWorkout workout;
    private LocationManager locationManager;
    private TextToSpeech speech;
    /**
     * speechReady stays false until onInit reports success; until then, speak drops its text
     * without a sound.
     */
    private boolean speechReady;

    /**
     * started becomes true once and stays true, while paused flips with pause and resume. Time and
     * distance count only while running() is true.
     */
    private boolean started;
    private boolean paused;
    /**
     * elapsedMillis holds the time of finished running segments; resumedAt is when the current
     * segment began.
     */
    private long elapsedMillis;
    private long resumedAt;
    /**
     * distance is in meters, summed over consecutive fixes, since Location.distanceTo returns
     * meters.
     */
    private double distance;
    /**
     * lastLocation is null before the first fix and after each pause, so the next fix only sets a
     * new starting point.
     */
    private Location lastLocation;
    private final ArrayList<JSONObject> path = new ArrayList<>();
    private final ArrayList<JSONObject> intervals = new ArrayList<>();
    private int stageIndex;
    /**
     * These hold the time and distance at which the current stage and the current split began.
     * They are subtracted from the totals to get progress.
     */
    private double stageStartSeconds;
    private double stageStartDistance;
    private double splitStartSeconds;
    private double splitStartDistance;

    private TextView stageText;
    private TextView timeText;
    private TextView distanceText;
    private TextView paceText;
    private View acquiringGps;
    private Button startButton;
    private Button pauseButton;
    private Button resumeButton;
    private Button stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);
        // The workout extra from startActivity is required, because the next line dereferences it.
        workout = getIntent().getParcelableExtra(EXTRA_WORKOUT);

        ((TextView) findViewById(R.id.workout_title)).setText(workout.workoutTypeName());
        stageText = findViewById(R.id.summary_text);
        timeText = findViewById(R.id.time_value);
        distanceText = findViewById(R.id.distance_value);
        paceText = findViewById(R.id.pace_value);
        acquiringGps = findViewById(R.id.acquiring_gps);
        startButton = findViewById(R.id.start_button);
        pauseButton = findViewById(R.id.pause_button);
        resumeButton = findViewById(R.id.resume_button);
        stopButton = findViewById(R.id.stop_button);

        startButton.setOnClickListener(v -> start());
        pauseButton.setOnClickListener(v -> pause());
        resumeButton.setOnClickListener(v -> resume());
        stopButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.end_workout_prompt)
                .setPositiveButton(R.string.end_workout_yes, (dialog, which) -> finishWorkout())
                .setNegativeButton(R.string.end_workout_no, null)
                .show());

        speech = new TextToSpeech(this, this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If permission is already held, updates start now. Otherwise they start from
        // onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listenToLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        showStage();
        onProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is cancelled, falls to the rationale branch
        // like a denial does.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listenToLocation();
        } else if (requestCode == REQUEST_LOCATION) {
            App.displayAlertDialog(this, getString(R.string.gps_permission_rationale), getString(R.string.gps_permission_rationale_title));
        }
    }

    @SuppressWarnings("MissingPermission")
    private void listenToLocation() {
        // With GPS off, no updates are requested and onLocationChanged never runs. acquiringGps is
        // then never hidden, and distance stays at 0.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            App.displayAlertDialog(this, getString(R.string.gps_alert_message), "");
            return;
        }
        // Asks for at most one fix per 1000 ms, with no minimum movement, delivered on this
        // thread's looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onInit(int status) {
        speechReady = status == TextToSpeech.SUCCESS;
    }

    private void speak(String text) {
        if (speechReady && SharedPrefs.enableAudio()) {
            // QUEUE_ADD plays call-outs one after another instead of cutting each other off. The
            // text also serves as the utterance id.
            speech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
        }
    }

    private boolean running() {
        return started && !paused;
    }

    private double elapsedSeconds() {
        // Example: with elapsedMillis 60000, running, and resumedAt 2500 ms ago, the result is
        // 62.5 s. When paused or not yet started, only elapsedMillis counts.
        return (elapsedMillis + (running() ? System.currentTimeMillis() - resumedAt : 0)) / 1000.0;
    }

    private void start() {
        started = true;
        resumedAt = System.currentTimeMillis();
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        speak(getString(R.string.speak_start) + " " + stageText.getText());
        // post, not postDelayed, so the first tick runs at once and later ticks follow every
        // second.
        handler.post(tick);
    }

    private void pause() {
        // Banks the segment that just ended, before paused stops elapsedSeconds from adding the
        // live part.
        elapsedMillis += System.currentTimeMillis() - resumedAt;
        paused = true;
        // Drops the last fix so that ground covered while paused is not added on resume.
        lastLocation = null;
        pauseButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.VISIBLE);
        speak(getString(R.string.speak_pause));
    }

    private void resume() {
        paused = false;
        resumedAt = System.currentTimeMillis();
        resumeButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
        speak(getString(R.string.speak_resume));
    }

    /** Distance counts only while running, from one fix to the next. */
    @Override
    public void onLocationChanged(Location location) {
        acquiringGps.setVisibility(View.GONE);
        if (!running()) {
            return;
        }
        if (lastLocation != null) {
            // Example: two fixes 12 m apart add 12 to distance. The first fix after start or after
            // a pause adds nothing.
            distance += lastLocation.distanceTo(location);
        }
        // the first fix after a pause is marked: the step to it counts for nothing
        boolean resumed = lastLocation == null && !path.isEmpty();
        lastLocation = location;
        try {
            // Each fix is kept for the upload with its position, altitude, time and resumed mark.
            // A JSONException only skips this point.
            path.add(new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                    .put("alt", location.getAltitude()).put("time", location.getTime()).put("resumed", resumed));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to record the location: " + e.getMessage());
        }
        onProgress();
    }

    private Stage stage() {
        List<Stage> stages = workout.stages();
        // stage() returns null once every stage has ended; onProgress then skips the stage and
        // split checks.
        return stageIndex < stages.size() ? stages.get(stageIndex) : null;
    }

    /** A stage that is no interval (the free workout's) runs without a limit: none is shown or spoken. */
    private void showStage() {
        Stage stage = stage();
        stageText.setText(stage == null || !stage.trackIntervals() ? "" : MeasureUtils.replaceStageVars(
                stage.targetPace() != 0 ? "$limit at $targetPace" : "$limit", stage, true));
    }

    /** Moves to the next stage when this one's limit is reached, and calls out each split. */
    private void onProgress() {
        double seconds = elapsedSeconds();
        Stage stage = stage();
        if (running() && stage != null) {
            // done is in the stage's limit unit, measured from where the stage began: meters for a
            // distance limit, seconds otherwise. Example: a distance stage that began at 1200 m,
            // now at 1605 m, has done 405.
            double done = stage.limitType() == MeasureUtils.Type.Distance ? distance - stageStartDistance : seconds - stageStartSeconds;
            if (done >= stage.limitValue()) {
                try {
                    // The interval is logged before the counters move on, so its seconds and
                    // meters are the ended stage's own totals.
                    intervals.add(new JSONObject().put("stage", stageIndex).put("seconds", seconds - stageStartSeconds)
                            .put("meters", distance - stageStartDistance));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to record the stage: " + e.getMessage());
                }
                // The next stage is measured from the current totals, so any overshoot stays with
                // the stage that ended.
                stageIndex++;
                stageStartSeconds = seconds;
                stageStartDistance = distance;
                showStage();
                // After showStage, stageText holds the new stage's text, so that is what is
                // spoken. When no stage is left, the finished line is spoken instead.
                speak(stage() == null ? getString(R.string.speak_finished) : stageText.getText().toString());
            }
            // This still uses the local stage, which may be the one that just ended. A split is
            // due once the distance since the last split reaches splitDistance, and a
            // splitDistance of 0 turns splits off.
            if (stage.trackSplits() && stage.splitDistance() > 0 && distance - splitStartDistance >= stage.splitDistance()) {
                // Only the first split message is used. A null entry skips speaking, but the split
                // still restarts below.
                String message = stage.splitPaceMessages().get(0);
                if (message != null) {
                    // The last value is the whole workout's average pace in seconds per 1000 m;
                    // distance is above zero here because a split has been reached.
                    speak(MeasureUtils.replaceSplitMessageVars(message, stage, seconds - splitStartSeconds,
                            distance - splitStartDistance, distance, seconds / distance * 1000, true));
                }
                splitStartSeconds = seconds;
                splitStartDistance = distance;
            }
        }
        timeText.setText(MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, seconds, false));
        distanceText.setText(MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, distance, false));
        // Pace is seconds per 1000 m and stays blank until some distance counts, which avoids
        // dividing by zero. Example: 600 s over 2000 m gives 300.
        paceText.setText(distance > 0 ? MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, MeasureUtils.Units.Default,
                seconds / distance * 1000, false) : "");
    }

    /** Stores the workout, uploads it and opens its summary. */
    private void finishWorkout() {
        // seconds is read before paused is set, so the running segment up to now is included.
        double seconds = elapsedSeconds();
        // Setting paused stops onLocationChanged and onProgress from counting more while the save
        // and upload run.
        paused = true;
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(this);
        speak(getString(R.string.speak_ended));

        CompletedWorkout completed;
        try {
            // Example: the time 1234.6 s rounds to 1235, and distance is converted from meters to
            // miles. assigned is 1 only when the scheduled workout has an id.
            completed = new CompletedWorkout(App.today(), new JSONObject()
                    .put("log_date", App.today())
                    .put("wo_type", workout.workoutType())
                    .put("WoTypeName", workout.workoutTypeName())
                    .put("time", Math.round(seconds))
                    .put("miles", distance / MeasureUtils.METERS_PER_MILE)
                    .put("assigned", workout.id().isEmpty() ? 0 : 1)
                    .put("logGps", new JSONArray(path))
                    .put("logInt", new JSONArray(intervals)));
        } catch (JSONException e) {
            // JSONObject.put throws for a non-finite number. That is rethrown unchecked, so no
            // record is built.
            throw new IllegalStateException(e);
        }
        completed.createdLocally(true);
        // The workout is stored before the upload starts, and the local row id becomes its id.
        long rowId = new CompletedWorkoutRepository().storeCompletedWorkout(completed, CompletedWorkoutRepository.UploadState.ACTIVE);
        completed.id(String.valueOf(rowId));

        // The upload runs on the IO scheduler, and its result is handled on the main thread, where
        // dialogs and navigation can happen.
        new UploadWorkout().execute(completed, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(id -> {
                    // A non-null id is what the summary screen opens with; null is treated like an
                    // error.
                    if (id != null) {
                        new Navigator(this).navigateToWorkoutSummary(id, true, true);
                        finish();
                    } else {
                        showUploadError();
                    }
                }, e -> showUploadError());
    }

    /** The workout stays stored on the device. */
    private void showUploadError() {
        App.displayAlertDialog(this, getString(R.string.workout_upload_error_message),
                getString(R.string.workout_upload_error_title), dialog -> finish());
    }

    @Override
    protected void onDestroy() {
        // Stops the tick, the GPS updates and the speech engine once the activity is gone.
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(this);
        speech.shutdown();
        super.onDestroy();
    }

    public static void startActivity(Context context, ScheduledWorkout workout) {
        Intent intent = new Intent(context, RunActivity.class);
        intent.putExtra(EXTRA_WORKOUT, workout);
        context.startActivity(intent);
    }
}
