package com.melvato.movecoachlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.google.android.gms.fitness.DeviceSteps;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepSyncTest extends ServerTest {

    @After
    public void forgetSteps() {
        // The recordings live in a static list, which would otherwise keep them for the next test.
        DeviceSteps.clear();
    }

    private static long daysAgo(int days) {
        // 9 a.m. local time on the day that lies the given number of days back, so the one-minute
        // point ends well inside that day.
        return DateTime.now().withTimeAtStartOfDay().minusDays(days).plusHours(9).getMillis();
    }

    private static void syncGoogleFit() {
        // create and then startCommand, as Android does, with flags 0 and start id 1.
        ServiceController<GoogleFitService> service = Robolectric.buildService(GoogleFitService.class).create();
        service.startCommand(0, 1);
    }

    @Test
    public void googleFitUploadsDailyTotalsThreeMonthsFirstThenTwoWeeks() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        DeviceSteps.record(daysAgo(30), 5000);
        DeviceSteps.record(daysAgo(1), 3000);
        // The two points from yesterday add up to 4500, as asserted for that day.
        DeviceSteps.record(daysAgo(1), 1500);
        DeviceSteps.record(daysAgo(0), 800);

        syncGoogleFit();
        // Three distinct days are expected: 30 days ago, yesterday and today.
        waitFor(() -> ann.fitSteps.size() == 3 && SharedPrefs.getHasGoogleFitInitialSync());
        assertEquals(Integer.valueOf(5000), ann.fitSteps.get(LocalDate.now().minusDays(30).toString()));
        assertEquals(Integer.valueOf(4500), ann.fitSteps.get(LocalDate.now().minusDays(1).toString()));

        DeviceSteps.record(daysAgo(30), 1000);
        // Today's total is read again, 800 plus 700 giving 1500. The extra 1000 from 30 days ago
        // falls outside the two-week window, so that day stays at 5000.
        DeviceSteps.record(daysAgo(0), 700);
        syncGoogleFit();
        waitFor(() -> Integer.valueOf(1500).equals(ann.fitSteps.get(LocalDate.now().toString())));
        // older than two weeks: not read again
        assertEquals(Integer.valueOf(5000), ann.fitSteps.get(LocalDate.now().minusDays(30).toString()));
    }

    @Test
    public void stepCounterAlarmIsSetAndTheServicePostsTheSteps() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        ann.stepCounterRegistered = true;
        Context context = RuntimeEnvironment.getApplication();
        // The device reports a step counter feature before syncStepCounter runs, and the test then
        // expects an alarm to be scheduled.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);

        DataManager.getInstance().syncStepCounter();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(counter);
        ServiceController<StepCounterService> service = Robolectric.buildService(StepCounterService.class).create();
        service.startCommand(0, 1);
        // Starting the service must register it as a listener on the sensor manager.
        assertTrue(sensors.hasListener(service.get()));
        SensorEvent event = SensorEventBuilder.newBuilder(counter, new float[] {1234}).build();
        sensors.sendSensorEventToListeners(event);

        waitFor(() -> ann.steps.containsKey(LocalDate.now().toString()));
        // The test expects 0 steps for today and not the raw counter reading of 1234.
        assertEquals(Integer.valueOf(0), ann.steps.get(LocalDate.now().toString()));
    }
}
