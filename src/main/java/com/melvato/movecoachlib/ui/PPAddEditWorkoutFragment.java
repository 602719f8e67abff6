/*
 * Shows the add or edit workout page in the base web view and links its save to the host toolbar.
 * The arguments fill the page URL, and saveWebView calls the page's save function. The page
 * answers through closeWebView, exposed to it under the name App, which hands off to the host
 * activity.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.util.Log;

public class PPAddEditWorkoutFragment extends PPBaseWebViewFragment {

    private static final String TAG = PPAddEditWorkoutFragment.class.getSimpleName();

    private static final String ARG_STATUS = "status";
    private static final String ARG_DATE = "date";
    private static final String ARG_WORKOUT_ID = "id";
    private static final String ARG_ACTIVITY = "activity";

    /**
     * Arguments sit in a Bundle so they survive fragment recreation.
     */
    public static PPAddEditWorkoutFragment newInstance(String date, String status, String activity, String workoutId) {
        PPAddEditWorkoutFragment fragment = new PPAddEditWorkoutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putString(ARG_STATUS, status);
        args.putString(ARG_ACTIVITY, activity);
        args.putString(ARG_WORKOUT_ID, workoutId);
        fragment.setArguments(args);
        return fragment;
    }

    public PPAddEditWorkoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        UserProfile user = SharedPrefs.getUser();
        // Without a stored user, no URL is built or loaded.
        if (user == null) return v;

        String date = getArguments().getString(ARG_DATE, "");
        String status = getArguments().getString(ARG_STATUS, "");
        String activity = getArguments().getString(ARG_ACTIVITY, "");
        String workoutId = getArguments().getString(ARG_WORKOUT_ID, "");

        // Fills the URL template in order: user id, date, status, activity, workout id.
        String url = String.format(RuncoachAPI.getAddEditWorkoutUrl(), user.userId, date, status, activity, workoutId);
        initWebview(url, this);

        return v;
    }

    public void saveWebView(){
        Log.d(TAG, "saveWebView()");
        mWebview.loadUrl("javascript:saveWebView();");
    }

    @JavascriptInterface
    public void closeWebView(){
        Log.d(TAG, "closeWebView()");
        // The host must be PPAddEditWorkoutActivity, since the save result goes to its
        // onWebViewSave.
        PPAddEditWorkoutActivity activity = (PPAddEditWorkoutActivity) getActivity();
        activity.onWebViewSave();
    }
}
