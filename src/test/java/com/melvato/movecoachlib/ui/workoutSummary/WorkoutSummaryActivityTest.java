package com.melvato.movecoachlib.ui.workoutSummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.ImageWorkerFragment;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSummaryActivityTest extends ServerTest {

    @Test
    public void summaryShowsTheWorkoutAndItsPhotoComesAndGoes() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        String id = server.store.addWorkout(ann, LocalDate.now(), "41", 1500, 3.0, "Hills", 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutSummaryActivity.class)
                .putExtra("ARG_WORKOUT_ID", id).putExtra("ARG_IS_FOR_CURRENT_USER", true);
        WorkoutSummaryActivity activity = Robolectric.buildActivity(WorkoutSummaryActivity.class, intent).setup().get();

        TextView time = activity.findViewById(R.id.completed_time);
        waitFor(() -> time.getText().length() > 0);
        assertEquals("25:00", time.getText().toString());
        assertEquals("3 mi", ((TextView) activity.findViewById(R.id.completed_distance)).getText().toString());

        Uri photo = ImageWorkerFragment.storeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "photo.jpg",
                Bitmap.CompressFormat.JPEG, 90, false);
        activity.onPictureSelected(photo);
        waitFor(() -> activity.presenter.hasPhoto());
        assertNotNull(imageOf(ann));

        activity.presenter.onDeletePhotoClicked();
        waitFor(() -> !activity.presenter.hasPhoto());
        assertNull(imageOf(ann));
    }

    private String imageOf(Store.User user) {
        return server.store.imageOf(user.workouts.get(0));
    }
}
