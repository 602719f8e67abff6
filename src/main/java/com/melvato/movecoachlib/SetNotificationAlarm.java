/*
 * Schedules one wake-up broadcast to TimedNotificationReceiver for noon on the next calendar day,
 * in the device's time zone. It does not repeat, so the next day's alarm needs another call to
 * execute.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class SetNotificationAlarm {

    private static final String TAG = SetNotificationAlarm.class.getSimpleName();
    private static final int ALARM_ID = 123;

    public SetNotificationAlarm() {}

    public void execute(Context context) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, TimedNotificationReceiver.class);
            // Request code 123 and the receiver class identify the alarm; calling execute again
            // replaces the pending one instead of adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent, PendingIntent.FLAG_IMMUTABLE);


            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            // Only hour and minute are set; seconds and milliseconds keep their current values, so
            // the target can be up to a minute after noon.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);

            // The day is always advanced, even before noon: at 09:30 on the 5th the time becomes
            // 12:00 on the 5th, then 12:00 on the 6th.
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            // setAndAllowWhileIdle lets the single alarm fire in idle mode, though the system may
            // still delay it somewhat.
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                            calendar.getTimeInMillis(),
                                            pendingIntent);
    }
}
