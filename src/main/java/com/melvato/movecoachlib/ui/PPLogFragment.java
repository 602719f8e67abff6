/*
 * Shows one button per workout type for a single date. Each button opens PPAddEditWorkoutActivity
 * in add mode with that date and a fixed type string, then tells the host activity through
 * PPLogFragmentListener, if the host implements it. The date comes from the arguments that
 * newInstance stores, and falls back to App.today().
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class PPLogFragment extends Fragment {
    private static final String ARG_DATE = "ARG_DATE";
    private static final String ARG_HIDE_DECORATIONS = "ARG_HIDE_DECORATIONS";

    private String mDate;
    private PPLogFragmentListener mListener;

    /**
     * Same as the two-argument factory with hideHeader false.
     */
    public static PPLogFragment newInstance(String date) {
        return newInstance(date,false);
    }

    public static PPLogFragment newInstance(String date, boolean hideHeader) {
        PPLogFragment fragment = new PPLogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putBoolean(ARG_HIDE_DECORATIONS, hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    public PPLogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pplog, container, false);

        // Bundle.getString returns App.today() when the key is missing or maps to null.
        // getArguments() is non-null only when the fragment was built through newInstance.
        mDate = getArguments().getString(ARG_DATE, App.today());

        // Applies the bold font to the whole inflated view before any listeners are set.
        FontManager.setTypeface(view,FontManager.OPENSANS_BOLD);

        // Each button passes a fixed lowercase type string ("run", "walk", "cycle", "swim",
        // "crosstrain", "class"). These exact literals are what PPAddEditWorkoutActivity receives.
        view.findViewById(R.id.log_run_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("run");
        });
        view.findViewById(R.id.log_walk_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("walk");
        });
        view.findViewById(R.id.log_cycle_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("cycle");
        });
        view.findViewById(R.id.log_swim_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("swim");
        });
        view.findViewById(R.id.log_crosstrain_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("crosstrain");
        });
        view.findViewById(R.id.log_class_button).setOnClickListener( (View v) -> {
            navigateToAddEditWorkout("class");
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional. A host that does not implement the interface leaves mListener
        // null, and no callback is made.
        if(activity instanceof PPLogFragmentListener) {
            mListener = (PPLogFragmentListener) activity;
        }
    }

    private void navigateToAddEditWorkout(String workoutType) {
        // The activity is started first and the host is notified only afterwards. Each tap does
        // both.
        PPAddEditWorkoutActivity.startActivityForAdd(getActivity(),mDate,workoutType);
        if(mListener!=null) {
            mListener.onStartActivityForAdd();
        }
    }


    /**
     * Implemented by a host activity that wants to know when an add-workout screen has been
     * launched from this fragment.
     */
    public interface PPLogFragmentListener {
        void onStartActivityForAdd();
    }

}
