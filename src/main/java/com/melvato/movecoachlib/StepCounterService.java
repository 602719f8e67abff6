/*
 * A service that takes one step-counter reading, keeps the day, base and last count in its own
 * "stepCounter" preferences, and posts today's steps to the new API. It stops itself after the
 * post succeeds or fails, or at once when the device has no step counter or nobody is signed in.
 * START_NOT_STICKY keeps the system from restarting it after it is killed.
 */
package com.melvato.movecoachlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.melvato.movecoachlib.util.Log;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import rx.schedulers.Schedulers;

/**
 * Run by ScheduleStepCounterAlarm: reads the step counter once and posts today's steps. The
 * counter counts from boot: today's steps are the count less a base, the last reading of the day
 * before (0 after a reboot; the first reading ever, when there is none).
 */
public class StepCounterService extends Service implements SensorEventListener {

    private static final String TAG = StepCounterService.class.getSimpleName();
    private static final String PREFS = "stepCounter";

    private SensorManager sensorManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter == null || SharedPrefs.getUser() == null) {
            stopSelf();
        } else {
            sensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Unregistering first makes each start handle exactly one reading.
        sensorManager.unregisterListener(this);
        long count = (long) event.values[0];
        String today = App.today();
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // last is -1 before any reading; base defaults to the current count, so the very first
        // reading posts 0 steps.
        long last = prefs.getLong("last", -1);
        long base = prefs.getLong("base", count);
        // A missing day defaults to today, so a first run is not a new day. On a new day the base
        // becomes yesterday's last reading: last 10,000 and count 10,500 post 500. A count below
        // last means a reboot, so the base is 0.
        if (!today.equals(prefs.getString("day", today))) {
            base = last >= 0 && count >= last ? last : 0;
        } else if (count < last) {
            // Same day after a reboot: lowering the base by last keeps the total running. Base
            // 1,000, last 3,000 (2,000 steps), then count 200 gives base -2,000 and 2,200 steps.
            base -= last;
        }
        // The new count is saved before posting, so the next run computes from it even if this
        // post fails.
        prefs.edit().putString("day", today).putLong("base", base).putLong("last", count).apply();
        JsonObject day = new JsonObject();
        day.addProperty("date", today);
        day.addProperty("steps", count - base);
        JsonArray days = new JsonArray();
        days.add(day);
        JsonObject body = new JsonObject();
        body.add("steps", days);
        RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class)
                .postStepCounterData(body)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> stopSelf(), e -> {
                    Log.e(TAG, "Failed to post steps: " + e.getMessage());
                    stopSelf();
                });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
