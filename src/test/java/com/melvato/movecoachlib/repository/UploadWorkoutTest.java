/*
 * Checks a round trip of an upload. A completed workout created locally is uploaded, its local
 * flag is cleared and its id replaced by the server's, and a fetch for today returns it with the
 * same time and notes. Stopping the server then makes the same fetch report NO_INTERNET. The
 * second test checks that both repositories throw IllegalArgumentException on a date that does not
 * parse, with no database transaction left open.
 */
package com.melvato.movecoachlib.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachDatabase;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkoutTest extends ServerTest {

    @Test
    public void uploadedWorkoutComesBackInTheWorkoutList() throws Exception {
        signIn("Ann", "Runner");
        String today = App.today();
        CompletedWorkout workout = new CompletedWorkout(today, new JSONObject()
                .put("log_date", today).put("wo_type", "41").put("time", 1500).put("miles", 3.0).put("notes", "Felt good"));
        // Marked as local with a temporary id of "7", so the test can see the upload clear the
        // flag and replace the id.
        workout.createdLocally(true);
        workout.id("7");

        // single blocks until the upload finishes and requires exactly one emitted id.
        String id = new UploadWorkout().execute(workout, false).toBlocking().single();
        assertFalse(workout.createdLocally());
        assertEquals(id, workout.id());

        AtomicReference<LinkedHashMap<String, ArrayList<Workout>>> result = new AtomicReference<>();
        // Both bounds are now, so only today's workouts are fetched.
        new FetchWorkoutsBetweenDates().execute(DateTime.now(), DateTime.now(), new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> responseMap) {
                result.set(responseMap);
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error error) {
            }
        });
        waitFor(() -> result.get() != null);
        // The day's list can mix scheduled and completed workouts. The filter takes the first
        // completed one, and get throws if there is none.
        CompletedWorkout back = (CompletedWorkout) result.get().get(today).stream().filter(Workout::isCompleted).findFirst().get();
        assertEquals(id, back.id());
        assertEquals(1500, back.totalSeconds());
        assertEquals("Felt good", back.notes());

        // Once the server is stopped the next fetch cannot connect, and the test expects
        // NO_INTERNET.
        server.stop();
        AtomicReference<FetchWorkoutsBetweenDates.Error> error = new AtomicReference<>();
        new FetchWorkoutsBetweenDates().execute(DateTime.now(), DateTime.now(), new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> responseMap) {
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error e) {
                error.set(e);
            }
        });
        waitFor(() -> error.get() == FetchWorkoutsBetweenDates.Error.NO_INTERNET);
    }

    @Test
    public void aWorkoutWhoseDateDoesNotParseLeavesNoTransactionOpen() throws Exception {
        // No sign-in happens first. The date "someday" does not parse, which is what makes the
        // repositories throw.
        CompletedWorkout completed = new CompletedWorkout("someday", new JSONObject());
        ScheduledWorkout scheduled = new ScheduledWorkout("someday", new JSONObject());
        assertThrows(IllegalArgumentException.class, () -> new CompletedWorkoutRepository().storeCompletedWorkouts(List.of(completed)));
        assertThrows(IllegalArgumentException.class, () -> new ScheduledWorkoutRepository().storeScheduledWorkouts(List.of(scheduled)));
        // A transaction left open by a throwing store call would show up here.
        assertFalse(RuncoachDatabase.getHelper().getWritableDatabase().inTransaction());
    }
}
