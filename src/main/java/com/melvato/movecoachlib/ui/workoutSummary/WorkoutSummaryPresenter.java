/*
 * Presenter for the workout summary screen. refresh fetches the workout on the io scheduler and
 * handles the reply on the main thread. It caches the workout JSON, the image id and the photo
 * URI, so a view that attaches again is redrawn from the cache without a new request. Photo upload
 * and delete update the same two photo fields and then tell the view. Every request goes into one
 * CompositeSubscription that onDestroy clears. Replies that arrive while no view is attached still
 * update the cache.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.net.Uri;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Loads a workout's summary (its figures, splits and photo) and adds, replaces or removes its
 * photo. The photo can be changed only by the workout's owner.
 */
public class WorkoutSummaryPresenter extends BasePresenter<WorkoutSummaryView> {

    private static final String TAG = WorkoutSummaryPresenter.class.getSimpleName();

    private final String workoutId;
    private final boolean isForCurrentUser;
    private final boolean isComingFromTracker;
    /**
     * Holds every request so onDestroy can unsubscribe them together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Stays null until the first successful refresh; onViewTaken uses that to choose between
     * fetching and redrawing.
     */
    private SafeJsonObject workout;
    /**
     * Server id of the workout's current photo. Non-null means there is a photo that can be
     * deleted.
     */
    private String imageId;
    /**
     * The URI shown for the photo: the server URL after a refresh, or the picked local file after
     * an upload.
     */
    private Uri photo;

    public WorkoutSummaryPresenter(String workoutId, boolean isForCurrentUser, boolean isComingFromTracker) {
        this.workoutId = workoutId;
        this.isForCurrentUser = isForCurrentUser;
        this.isComingFromTracker = isComingFromTracker;
    }

    /**
     * Builds a new API proxy from the shared REST adapter on each call.
     */
    private RuncoachApiV2 api() {
        return RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
    }

    @Override
    protected void onViewTaken(WorkoutSummaryView view) {
        // The first attach fetches; later attaches redraw from the cache without a network call.
        if (workout == null) {
            refresh();
        } else {
            view.showWorkout(workout, photo, isForCurrentUser);
        }
    }

    public void refresh() {
        subscriptions.add(api().getWorkout(workoutId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    SafeJsonObject body = new SafeJsonObject(response.body());
                    // A reply counts as failed when the HTTP status is unsuccessful or the body's
                    // status field is anything but "success".
                    if (!response.isSuccessful() || !body.getString("status").equals("success")) {
                        showError();
                        return;
                    }
                    workout = body.getSafeJsonObject("response");
                    SafeJsonObject image = workout.getSafeJsonObject("image");
                    // A workout without an image object has no photo, so both photo fields become
                    // null.
                    imageId = image == null ? null : image.getString("id");
                    // The photo URL is the event base URL followed by the image's relative url.
                    photo = image == null ? null : Uri.parse(RuncoachRestAdapter.getInstance().getEventUrlToUse() + image.getString("url"));
                    // The view may have detached while the request ran; the cache is updated
                    // either way.
                    if (view() != null) {
                        view().showWorkout(workout, photo, isForCurrentUser);
                    }
                }, e -> showError()));
    }

    private void showError() {
        if (view() != null) {
            view().showError();
        }
    }

    /** Uploads the picked photo (already scaled) as the workout's photo. */
    public void onPhotoSelected(Uri uri) {
        // Only the owner can upload, and a null uri is ignored.
        if (uri == null || !isForCurrentUser) {
            return;
        }
        File file = new File(uri.getPath());
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // The same file body is sent twice, as a "thumb" part and an "image" part, both named
        // after the workout id; id 42 gives "42.jpg".
        subscriptions.add(api().uploadWorkoutPicture(
                        MultipartBody.Part.createFormData("thumb", workoutId + ".jpg", body),
                        MultipartBody.Part.createFormData("image", workoutId + ".jpg", body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    SafeJsonObject image = new SafeJsonObject(response.body()).getSafeJsonObject("response");
                    if (!response.isSuccessful() || image == null) {
                        showError();
                        return;
                    }
                    // The new id comes back under "response". The photo becomes the local uri, so
                    // showing it needs no download.
                    imageId = image.getString("imageId");
                    photo = uri;
                    if (view() != null) {
                        view().showPhoto(photo);
                    }
                }, e -> showError()));
    }

    public boolean hasPhoto() {
        return imageId != null;
    }

    public void onDeletePhotoClicked() {
        // imageId is sent as it is; the view offers delete only in the dialog used when hasPhoto
        // is true.
        subscriptions.add(api().deleteWorkoutPicture(imageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (!response.isSuccessful()) {
                        showError();
                        return;
                    }
                    // Clearing both fields makes hasPhoto false, and showPhoto(null) switches the
                    // fragment back to its default picture.
                    imageId = null;
                    photo = null;
                    if (view() != null) {
                        view().showPhoto(null);
                    }
                }, e -> showError()));
    }

    /** From the tracker, back goes to the main screen; otherwise to where the user came from. */
    public void onExitClicked() {
        // With no view attached there is no activity to close.
        WorkoutSummaryActivity activity = view() == null ? null : view().activity();
        if (activity == null) {
            return;
        }
        if (isComingFromTracker) {
            // When the screen came from the tracker, the main activity is brought to the top
            // first; finish runs in both cases.
            PPMainActivity.startActivityAndClearTop(activity);
        }
        activity.finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // clear unsubscribes the pending requests, so their callbacks don't reach the view after
        // destroy.
        subscriptions.clear();
    }
}
