/*
 * Hosts a workout's summary screen and routes a photo from the camera or gallery to the presenter.
 * The launching intent's extras feed the presenter built in presenter(). launchCamera() or
 * launchGallery() start a picker, and onActivityResult() stores the chosen uri in
 * galleryCameraImageUri. onResume() then hands that uri to a retained ImageWorkerFragment, which
 * scales it and calls back onPictureSelected(). The pending uri is saved and restored with the
 * instance state, so a pick that outlives the activity still reaches onResume().
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.ui.ImageWorkerFragment;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.base.BaseActivity;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;

/**
 * Shows the summary of a workout and lets the user attach a photo to it.
 */
public class WorkoutSummaryActivity extends BaseActivity {

	private static final String TAG = WorkoutSummaryActivity.class.getSimpleName();
	/**
	 * Scaled photos target 2880 by 1620, a 16:9 ratio.
	 */
	private static final int PHOTO_WIDTH = 2880;
	private static final int PHOTO_HEIGHT = 1620;
	/**
	 * These extra keys are written by startWorkoutSummary() and read back in onCreate(), so both
	 * sides must use the same constants.
	 */
	private static final String ARG_WORKOUT_ID = "ARG_WORKOUT_ID";
	private static final String ARG_IS_FOR_CURRENT_USER = "ARG_IS_FOR_CURRENT_USER";
	private static final String ARG_IS_COMING_FROM_TRACKER = "ARG_IS_COMING_FROM_TRACKER";

	/**
	 * Replaced each time presenter() runs; onActivityResult(), onBackPressed() and
	 * onPictureSelected() all forward to whichever instance is stored here.
	 */
	public WorkoutSummaryPresenter presenter;

	private boolean isForCurrentUser = false;
	private boolean isComingFromWorkoutTracker = false;
	private String workoutId = "";

    private static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";
    private static String TEMP_PHOTO_NAME = "temp_photo_name";

    private static final String IMAGE_WORKER_FRAGMENT = "WORKOUT_SUMMARY_IMAGE_WORKER_FRAGMENT";
    private ImageWorkerFragment mImageWorkerFragment;

    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;
    /**
     * Set by launchCamera() or by a successful gallery result, and cleared once onResume() hands
     * it on or a cancelled result arrives.
     */
    private Uri galleryCameraImageUri = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Extras are read before super.onCreate(), so presenter() already sees the workout id and
		// flags if it runs during that call; with no extras, the empty id and false flags stay.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isForCurrentUser = bundle.getBoolean(ARG_IS_FOR_CURRENT_USER);
			workoutId = bundle.getString(ARG_WORKOUT_ID);
			isComingFromWorkoutTracker = bundle.getBoolean(ARG_IS_COMING_FROM_TRACKER);
		}
		// Skipped on recreation, so the screen is counted once per fresh launch and not again
		// after a rotation.
		if (savedInstanceState == null) {
			TrackActionTaken.execute("workoutSummary");
		}

		super.onCreate(savedInstanceState);

        // find the retained fragment on activity restarts
        mImageWorkerFragment = (ImageWorkerFragment) getSupportFragmentManager().findFragmentByTag(IMAGE_WORKER_FRAGMENT);
        // A worker is added only when none survived the restart, so a second one never stacks
        // under the same tag; commitAllowingStateLoss lets the add go through even after state was
        // saved.
        if (mImageWorkerFragment == null) {
            mImageWorkerFragment = new ImageWorkerFragment();
            getSupportFragmentManager().beginTransaction().add(mImageWorkerFragment, IMAGE_WORKER_FRAGMENT).commitAllowingStateLoss();
        }
	}

    @Override
    public void onRestoreInstanceState(Bundle inState){
        // This runs before onResume(), so a uri saved while the camera or gallery was open is back
        // in place when onResume() scales it.
        if(inState != null) {
            galleryCameraImageUri = inState.getParcelable(KEY_IMAGE_URI);
        }

        super.onRestoreInstanceState(inState);
    }

	@Override
	protected BasePresenter<? extends BaseView> presenter() {
		// Builds the presenter from the values read in onCreate() and keeps it in the public field
		// for the forwarding methods.
		presenter = new WorkoutSummaryPresenter(workoutId, isForCurrentUser, isComingFromWorkoutTracker);
		return presenter;
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_workout_summary;
	}

	@Override
	protected int viewId() {
		return R.id.root_workout_summary;
	}

	public void startAddEditWorkout() {
        // The edit screen answers under PPAddEditWorkoutActivity.REQUEST_CODE, and
        // onActivityResult() reacts to that code by refreshing the presenter.
        PPAddEditWorkoutActivity.startActivityForEditWithResult(this, null, workoutId);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

    @Override
    protected void onResume() {
        // Adds photo from results in called activity.
        if (galleryCameraImageUri != null) {
            // onActivityResult() runs before onResume(), so a uri set there is picked up here; the
            // image is scaled to PHOTO_WIDTH by PHOTO_HEIGHT under TEMP_PHOTO_NAME, and the
            // resulting uri is passed on.
            mImageWorkerFragment.scale(galleryCameraImageUri, TEMP_PHOTO_NAME,
                    PHOTO_WIDTH, PHOTO_HEIGHT, new ImageWorkerFragment.OnImageWorkerFinished() {
                        @Override
                        public void onFinished(final Uri tempUri) {
                            // The callback's result is moved onto the UI thread before the
                            // presenter is told about the new photo.
                            WorkoutSummaryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onPictureSelected(tempUri);
                                }
                            });
                        }
                    });
            // Cleared right after dispatch so that the next onResume() does not scale the same
            // image again.
            galleryCameraImageUri = null;
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds the image uri so it can be used in onResume if needed.
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_IMAGE_URI, galleryCameraImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// The refresh happens whatever the result code, so a cancelled edit also reloads the
		// summary.
		if (requestCode == PPAddEditWorkoutActivity.REQUEST_CODE) {
			presenter.refresh();
		}

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // The camera wrote into the uri set in launchCamera()
        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            // The gallery returns the chosen content uri inside the result intent.
            galleryCameraImageUri = data.getData();
        } else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {
            // A cancelled camera leaves the entry made in launchCamera() empty, so it is removed.
            if (requestCode == REQUEST_CAMERA && galleryCameraImageUri != null) {
                getContentResolver().delete(galleryCameraImageUri, null, null);
            }
            galleryCameraImageUri = null;
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked and the request code is not compared, so any
		// granted request arriving here starts the camera.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			launchCamera();
		}
	}

    public void launchCamera() {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "last_workout_photo");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Runcoach workout photo");
        // An empty MediaStore entry is created first so the camera has a uri to write the
        // full-size image into; a cancelled capture deletes it again in onActivityResult().
        galleryCameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, galleryCameraImageUri);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    public void launchGallery() {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any image type is accepted, and the picked uri comes back to onActivityResult() under
        // REQUEST_GALLERY.
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_GALLERY);
    }

	@Override
	public void onBackPressed() {
		// super is not called, so leaving the screen is up to the presenter.
		presenter.onExitClicked();
	}

	public void onPictureSelected(Uri uri) {
		presenter.onPhotoSelected(uri);
	}

	/**
	 * Sets exactly the three extras onCreate() reads and starts the activity without expecting a
	 * result.
	 */
	public static void startWorkoutSummary(Context context, String workoutId, boolean isForCurrentUser, boolean isComingFromTracker) {
		Intent intent = new Intent(context, WorkoutSummaryActivity.class);
		intent.putExtra(ARG_WORKOUT_ID, workoutId);
		intent.putExtra(ARG_IS_FOR_CURRENT_USER, isForCurrentUser);
		intent.putExtra(ARG_IS_COMING_FROM_TRACKER, isComingFromTracker);
		context.startActivity(intent);
	}
}
