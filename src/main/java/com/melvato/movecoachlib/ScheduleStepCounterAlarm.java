/*
 * Schedules and cancels an hourly, inexact wake-up alarm that starts StepCounterService.
 * Scheduling happens only when the device reports a step-counter sensor. Cancelling has no such
 * check. Both methods build the same PendingIntent with request code 411, so cancel matches the
 * alarm set by execute.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvato.movecoachlib.util.Log;

public class ScheduleStepCounterAlarm {

    private static final String TAG = ScheduleStepCounterAlarm.class.getSimpleName();
    private static final long ALARM_PERIOD = AlarmManager.INTERVAL_HOUR;
    public static final int PENDING_INTENT_STEP_COUNTER = 411;

    public ScheduleStepCounterAlarm() {}

    public void execute(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Without the step-counter feature, execute returns quietly: no alarm and no log line.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context.getApplicationContext(), StepCounterService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_STEP_COUNTER, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Set the alarm
            Log.i(TAG, "Scheduling alarm for step counter");
            // The first run is about 10 seconds after the call and then roughly hourly; scheduling
            // again with the same PendingIntent replaces the earlier alarm instead of adding one.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10000,
                    ALARM_PERIOD,
                    pendingIntent);
        }
    }

    /**
     * There is no feature check here, so it can be called on any device; cancelling an alarm that
     * was never set has no effect.
     */
    public void turnOffAlarm(Context context) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context.getApplicationContext(), StepCounterService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_STEP_COUNTER, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // If the alarm has been set, cancel it.
            alarmMgr.cancel(pendingIntent);
    }

}
