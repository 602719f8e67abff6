/*
 * Custom view for the workout summary, driven by the presenter it receives through bind.
 * showWorkout fills the texts from the workout JSON and shows the edit and photo buttons only to
 * the owner. The first time, it adds the photo fragment under a fixed tag; on later calls it
 * updates that fragment through showPhoto. The photo button opens a dialog that leads to the
 * activity's camera or gallery launch, or to the presenter's delete. On older Android the camera
 * also needs the storage permission.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * The summary screen (R.id.root_workout_summary): the workout's name, date, distance, time, pace,
 * splits, notes and photo, with edit and photo buttons for its owner.
 */
public class WorkoutSummaryView extends LinearLayout implements BaseView {

    /**
     * Tag under which the photo fragment is added and later found again.
     */
    private static final String PHOTO_FRAGMENT = "PHOTO_FRAGMENT";
    /**
     * Request code sent with the storage permission request in takePhoto.
     */
    private static final int REQUEST_STORAGE = 103;

    private WorkoutSummaryPresenter presenter;

    public WorkoutSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(BasePresenter presenter) {
        // The cast throws unless the presenter is a WorkoutSummaryPresenter.
        this.presenter = (WorkoutSummaryPresenter) presenter;
    }

    WorkoutSummaryActivity activity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers, such as a theme wrapper, until it reaches the hosting
        // WorkoutSummaryActivity. If no such activity is found, the cast below throws.
        while (!(context instanceof WorkoutSummaryActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (WorkoutSummaryActivity) context;
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    public void showWorkout(SafeJsonObject workout, Uri photo, boolean isForCurrentUser) {
        // The server gives miles; MeasureUtils takes meters.
        double meters = workout.getDouble("miles") * MeasureUtils.METERS_PER_MILE;
        double seconds = workout.getDouble("time");
        setText(R.id.completed_workout_title, workout.getString("WoTypeName"));
        setText(R.id.completed_workout_desc, workout.getString("log_date"));
        setText(R.id.completed_distance, MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, meters, false));
        setText(R.id.completed_time, MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, seconds, false));
        // Pace is seconds per kilometre: seconds / meters * 1000, so 1500 s over 5000 m gives 300.
        // The distance is checked first so a zero distance gives an empty pace instead of a
        // division by zero.
        setText(R.id.completed_pace, meters > 0 ? MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace,
                MeasureUtils.Units.Default, seconds / meters * 1000, false) : "");
        setText(R.id.notes, workout.getString("notes"));

        StringBuilder splits = new StringBuilder();
        JsonArray array = workout.getJsonArray("splits");
        int n = 0;
        // A missing splits array is treated as empty. Each element must be a JSON object, or
        // getAsJsonObject throws.
        for (JsonElement element : array == null ? new JsonArray() : array) {
            SafeJsonObject split = new SafeJsonObject(element.getAsJsonObject());
            // Splits are numbered from 1, one per line, as "1: " followed by the formatted time.
            splits.append(++n).append(": ").append(MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time,
                    MeasureUtils.Units.Default, split.getDouble("seconds"), false)).append('\n');
        }
        // trim drops the newline after the last split.
        setText(R.id.summary_text, splits.toString().trim());

        View edit = findViewById(R.id.edit_workout_button);
        View photoButton = findViewById(R.id.photo_button);
        edit.setVisibility(isForCurrentUser ? VISIBLE : GONE);
        photoButton.setVisibility(isForCurrentUser ? VISIBLE : GONE);
        // The listeners are set again on every showWorkout, even when the buttons are hidden.
        edit.setOnClickListener(v -> activity().startAddEditWorkout());
        photoButton.setOnClickListener(v -> choosePhoto());

        WorkoutSummaryActivity activity = activity();
        WorkoutSummaryPictureFragment fragment = (WorkoutSummaryPictureFragment)
                activity.getSupportFragmentManager().findFragmentByTag(PHOTO_FRAGMENT);
        // The fragment is created only when none carries the tag; later calls update the existing
        // one through showPhoto instead of adding another. commitAllowingStateLoss lets the commit
        // go through even after the activity has saved its state, for example when the reply
        // arrives late.
        if (fragment == null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.workout_summary, WorkoutSummaryPictureFragment.newInstance(photo, isForCurrentUser), PHOTO_FRAGMENT)
                    .commitAllowingStateLoss();
        } else {
            showPhoto(photo);
        }
    }

    public void showPhoto(Uri photo) {
        WorkoutSummaryPictureFragment fragment = (WorkoutSummaryPictureFragment)
                activity().getSupportFragmentManager().findFragmentByTag(PHOTO_FRAGMENT);
        // The fragment may not be added yet, or may have no view yet, because commits run later;
        // in that case the photo update is dropped.
        if (fragment == null || fragment.getView() == null) {
            return;
        }
        // A null photo shows the fragment's default picture.
        if (photo == null) {
            fragment.setDefaultPhoto();
        } else {
            fragment.setPhoto(photo);
        }
    }

    /** Camera, gallery, or (with a photo) remove it. */
    private void choosePhoto() {
        boolean hasPhoto = presenter.hasPhoto();
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.edit_workout_photo_dialog_title)
                .setItems(hasPhoto ? R.array.workout_summary_photo_options : R.array.workout_summary_photo_options_no_delete,
                        (dialog, which) -> {
                            // Index 0 takes a photo and index 1 opens the gallery; any other index
                            // deletes. When hasPhoto is false, the dialog uses the list without
                            // delete.
                            if (which == 0) {
                                takePhoto();
                            } else if (which == 1) {
                                activity().launchGallery();
                            } else {
                                presenter.onDeletePhotoClicked();
                            }
                        })
                .show();
    }

    /** Up to Android 9 the camera's photo goes to shared storage, which needs the permission. */
    private void takePhoto() {
        WorkoutSummaryActivity activity = activity();
        // P is Android 9. Only up to that version is WRITE_EXTERNAL_STORAGE checked. When it is
        // missing, the permission is requested and the camera is not launched in this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            activity.launchCamera();
        }
    }

    public void showError() {
        // The error text replaces the date line instead of opening a dialog.
        setText(R.id.completed_workout_desc, getContext().getString(R.string.default_error_message));
    }
}
