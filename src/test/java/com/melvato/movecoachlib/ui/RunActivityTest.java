/*
 * Covers the free-workout screens. In the first test, the walk choice made in PPFreeMoveFragment
 * must survive a recreation. In the second, a free run is started, fed eleven GPS fixes along one
 * line of latitude, stopped, confirmed, uploaded and summarized. That test grants location
 * permission and enables the GPS provider before RunActivity starts, and it completes TextToSpeech
 * setup by hand. It then checks the distance and id the server stored against the intent that
 * opens WorkoutSummaryActivity.
 */
package com.melvato.movecoachlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.time.Duration;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest extends ServerTest {

    /**
     * Builds a GPS fix stamped with the wall clock and the elapsed-realtime clock as they stand
     * when the fix is made, so later fixes carry later times.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void chosenFreeWorkoutOutlivesARotation() {
        signIn("Ann", "Runner");
        ActivityController<PPFreeMoveFragment> controller = Robolectric.buildActivity(PPFreeMoveFragment.class).setup();
        controller.get().mWalkButton.performClick();
        // recreate() rebuilds the activity as a rotation would; goButton is clicked on the new
        // instance, so the walk choice has to carry over into it.
        PPFreeMoveFragment freeMove = controller.recreate().get();
        freeMove.goButton.performClick();
        ScheduledWorkout workout = shadowOf(freeMove).getNextStartedActivity().getParcelableExtra("EXTRA_WORKOUT");
        // Clicking walk and then Go on the rebuilt screen must still give type "45" in
        // EXTRA_WORKOUT.
        assertEquals("45", workout.workoutType());
    }

    @Test
    public void freeRunIsTrackedUploadedAndSummarized() {
        String token = signIn("Ann", "Runner");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        PPFreeMoveFragment freeMove = Robolectric.buildActivity(PPFreeMoveFragment.class).setup().get();
        freeMove.goButton.performClick();
        Intent run = shadowOf(freeMove).getNextStartedActivity();
        RunActivity activity = Robolectric.buildActivity(RunActivity.class, run).setup().get();

        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is called by hand with SUCCESS before Start is pressed; the spoken
        // start text is checked afterwards.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.start_button).performClick();
        // a free workout has no limit to show or announce
        assertEquals("", ((TextView) activity.findViewById(R.id.summary_text)).getText().toString());
        assertEquals(activity.getString(R.string.speak_start), speech.getLastSpokenText().trim());
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // i runs from 0 to 10, which gives eleven fixes, with the longitude going from -0.1 to
        // -0.09 in steps of 0.001. The main looper is advanced 2 seconds after each fix, so the
        // fixes are spread out in time.
        for (int i = 0; i <= 10; i++) {
            shadowOf(locationManager).simulateLocation(at(51.5, -0.1 + i * 0.001));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        activity.findViewById(R.id.stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] summary = new Intent[1];
        waitFor(() -> (summary[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(WorkoutSummaryActivity.class.getName(), summary[0].getComponent().getClassName());
        Store.User ann = server.store.user(token);
        assertEquals(1, ann.workouts.size());
        // ten steps of 0.001 degrees of longitude at 51.5 N: about 692 m
        assertEquals(692 / 1609.344, ann.workouts.get(0).miles, 0.01);
        assertTrue(ann.workouts.get(0).seconds >= 0);
        // The summary screen must receive the id of the stored workout through ARG_WORKOUT_ID.
        assertEquals(summary[0].getStringExtra("ARG_WORKOUT_ID"), ann.workouts.get(0).id);
    }
}
