/*
 * Opens the summary of Ann's workout, checks its time and distance, then takes a photo through
 * adding, deleting and a load that fails. Photo changes go through the activity's presenter and
 * are checked in the store through imageOf. loadOf reads Glide's request from the image view so
 * the test can wait for a load to finish.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.ImageWorkerFragment;
import com.melvato.stubserver.Store;

import java.io.File;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSummaryActivityTest extends ServerTest {

    @Test
    public void summaryShowsTheWorkoutAndItsPhotoComesAndGoes() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        // 1500 s should show as 25:00, and 3.0 mi as 3 mi.
        String id = server.store.addWorkout(ann, LocalDate.now(), "41", 1500, 3.0, "Hills", 4);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkoutSummaryActivity.class)
                .putExtra("ARG_WORKOUT_ID", id).putExtra("ARG_IS_FOR_CURRENT_USER", true);
        ActivityController<WorkoutSummaryActivity> controller = Robolectric.buildActivity(WorkoutSummaryActivity.class, intent).setup();
        WorkoutSummaryActivity activity = controller.get();

        TextView time = activity.findViewById(R.id.completed_time);
        waitFor(() -> time.getText().length() > 0);
        assertEquals("25:00", time.getText().toString());
        assertEquals("3 mi", ((TextView) activity.findViewById(R.id.completed_distance)).getText().toString());

        // Saving an 8 by 8 bitmap as a JPEG gives a local file Uri to select.
        Uri photo = ImageWorkerFragment.storeImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "photo.jpg",
                Bitmap.CompressFormat.JPEG, 90, false);
        activity.onPictureSelected(photo);
        waitFor(() -> activity.presenter.hasPhoto());
        // The upload is awaited through the presenter, and then the store must hold an image for
        // the workout.
        assertNotNull(imageOf(ann));

        activity.presenter.onDeletePhotoClicked();
        waitFor(() -> !activity.presenter.hasPhoto());
        assertNull(imageOf(ann));

        // a photo that cannot be loaded leaves the default picture in its place
        activity.onPictureSelected(photo);
        waitFor(() -> activity.presenter.hasPhoto());
        ImageView picture = activity.findViewById(R.id.workout_image);
        // The first load must finish before its file is deleted, so the reload after resume is the
        // one that fails.
        waitFor(() -> !loadOf(picture).isRunning());
        new File(photo.getPath()).delete();
        controller.pause().resume();
        waitFor(() -> !loadOf(picture).isRunning());
        // With the file gone, the view still holds a drawable.
        assertNotNull(picture.getDrawable());
    }

    private static Request loadOf(ImageView view) {
        // Glide keeps the view's current request under this tag.
        return (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    private String imageOf(Store.User user) {
        // Ann's only workout is the first in her list.
        return server.store.imageOf(user.workouts.get(0));
    }
}
