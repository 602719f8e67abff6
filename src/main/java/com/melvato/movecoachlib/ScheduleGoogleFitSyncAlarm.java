/*
 * Starts and stops an hourly, inexact wake-up alarm that launches GoogleFitService. execute and
 * turnOffAlarm build the same PendingIntent (request code 412, same service component), so the one
 * built in turnOffAlarm matches the scheduled alarm and cancel removes it.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ScheduleGoogleFitSyncAlarm {

    private static final String TAG = ScheduleGoogleFitSyncAlarm.class.getSimpleName();
    private static final long ALARM_PERIOD = AlarmManager.INTERVAL_HOUR;
    /**
     * The PendingIntent identity depends on this request code, so both methods must keep using the
     * same value.
     */
    public static final int PENDING_INTENT_GOOGLE_FIT = 412;

    public ScheduleGoogleFitSyncAlarm() {}

    public void execute(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), GoogleFitService.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and AlarmManager replaces an alarm
        // with an equal PendingIntent, so calling execute twice leaves one alarm; the first run is
        // about 10 seconds after the call.
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_GOOGLE_FIT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Set the alarm
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                                        System.currentTimeMillis() + 10000,
                                        ALARM_PERIOD,
                                        pendingIntent);

    }

    /**
     * Building an equal PendingIntent is how this finds the alarm that execute scheduled.
     */
    public void turnOffAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), GoogleFitService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), PENDING_INTENT_GOOGLE_FIT, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // If the alarm has been set, cancel it.
        alarmMgr.cancel(pendingIntent);
    }

}
