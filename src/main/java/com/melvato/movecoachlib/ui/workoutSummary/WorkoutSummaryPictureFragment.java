/*
 * Shows a workout's photo, or a default drawable when there is none, plus an optional prompt text
 * for changing it. The uri and the change flag start from newInstance() arguments, can be replaced
 * through update() or setPhoto(), and are saved across recreation. onResume() redraws from the
 * current fields. So update() takes effect on the next resume, while setPhoto() and
 * setDefaultPhoto() change the view at once and need onCreateView() to have bound the views.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.util.FontManager;

public class WorkoutSummaryPictureFragment extends PPBaseFragment {
	private static final String TAG = WorkoutSummaryPictureFragment.class.getSimpleName();
	private static final String KEY_PHOTO_URI = "KEY_PHOTO_URI";

	public static final String ARG_ALLOW_PHOTO_CHANGE = "arg_allow_photo_change";
	public static final String ARG_PHOTO_URI = "arg_photo_uri";

	private boolean allowPhotoChange;
	private Uri photoUri;

	private ImageView photo;
	private TextView photoText;

	/**
	 * The arguments stored here are read back in onCreate(); a null uri is allowed and leads to
	 * the default photo.
	 */
	public static WorkoutSummaryPictureFragment newInstance(Uri photoUri, boolean allowPhotoChange) {
		WorkoutSummaryPictureFragment fragment = new WorkoutSummaryPictureFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_ALLOW_PHOTO_CHANGE, allowPhotoChange);
		args.putParcelable(ARG_PHOTO_URI, photoUri);
		fragment.setArguments(args);
		return fragment;
	}

	public WorkoutSummaryPictureFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		allowPhotoChange = getArguments().getBoolean(ARG_ALLOW_PHOTO_CHANGE, false);
		photoUri = getArguments().getParcelable(ARG_PHOTO_URI);

		// A saved uri, even a null one, overrides the argument, so a photo set after creation
		// survives recreation.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_workout_summary_picture, container, false);

		photo = (ImageView) view.findViewById(R.id.workout_image);
		photoText = (TextView) view.findViewById(R.id.capture_photo_text);

		photoText.setVisibility(allowPhotoChange ? View.VISIBLE : View.GONE);
		FontManager.setTypeface(photoText, FontManager.OPENSANS_SEMIBOLD);

		if (photoUri != null) {
			setPhoto(photoUri);

		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PHOTO_URI, photoUri);
	}


	/**
	 * Hides the prompt, remembers the uri and loads it with Glide; photoText and photo must
	 * already be bound by onCreateView().
	 */
	public void setPhoto(Uri uri) {
		photoText.setVisibility(View.GONE);
		photoUri = uri;// An empty path is loaded as null.

		if(photoUri.getPath().isEmpty()) {
			uri = null;
		} else {
			uri = photoUri;
		}

		// Memory and disk caches are skipped so that new content behind an already loaded uri is
		// read again; a failed or null load shows the default drawable.
		Glide.with(WorkoutSummaryPictureFragment.this)
				.load(uri)
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.error(ResourcesCompat.getDrawable(getResources(), R.drawable.workout_summary_photo, null))
				.into(photo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Visibility and image are reapplied here because update() changes only the fields, not
		// the views.
		photoText.setVisibility(allowPhotoChange ? View.VISIBLE : View.GONE);

		if (photoUri != null) {
			setPhoto(photoUri);
		} else {
			setDefaultPhoto();
		}
	}

	/**
	 * Touches no views, so the new values appear on the next onResume().
	 */
	public void update(Uri photo, boolean allowPhotoChange) {
		this.allowPhotoChange = allowPhotoChange;
		this.photoUri = photo;
	}

	public void setDefaultPhoto() {
		if (allowPhotoChange) {
			photoText.setVisibility(View.VISIBLE);
		}

		// Clearing the uri makes onSaveInstanceState() store null, so a recreated fragment stays
		// on the default photo.
		photoUri = null;
		photo.setImageDrawable(getResources().getDrawable(R.drawable.workout_summary_photo));
	}
}
