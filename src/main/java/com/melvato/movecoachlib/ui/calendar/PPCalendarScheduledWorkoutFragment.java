/*
 * Shows one scheduled workout from the calendar: it embeds PPScheduledWorkoutFragment for the
 * details and adds up to four action buttons below it. Arguments supplied through newInstance
 * carry the workout and an id that the edit and race actions pass on. Visibility is set for every
 * button from its own flag, but a click handler is attached to only one button, chosen in the
 * fixed order go, log, edit, race. Each handler starts the next activity and then finishes the
 * current one.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.repository.TrackActionTaken;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPScheduledWorkoutFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

public class PPCalendarScheduledWorkoutFragment extends Fragment {

    private static final String TAG = "PPCalendarScheduledWorkoutFragment";
    private static final String ARG_WORKOUT = "ARG_WORKOUT";
    private static final String ARG_WORKOUT_ID = "ARG_WORKOUT_ID";

    /**
     * Create the fragment through this factory, because onCreateView reads both values from the
     * arguments Bundle. The id is the one passed on to the edit and race screens.
     */
    public static PPCalendarScheduledWorkoutFragment newInstance(ScheduledWorkout workout, String workoutId) {
        PPCalendarScheduledWorkoutFragment fragment = new PPCalendarScheduledWorkoutFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WORKOUT, workout);
        args.putString(ARG_WORKOUT_ID, workoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Called each time the view is built, so recreating the view records the action again.
        TrackActionTaken.execute("expandAssignment");
        View view = inflater.inflate(R.layout.fragment_ppcalendar_scheduled_workout, container, false);

        Bundle args = getArguments();
        // The arguments are assumed to be present, and the workout is dereferenced right below
        // without a null check.
        final ScheduledWorkout workout = args.getParcelable(ARG_WORKOUT);
        // Defaults to an empty string when no id was supplied.
        final String completedWorkoutId = args.getString(ARG_WORKOUT_ID, "");

        // Using replace means a rebuilt view swaps out the embedded child rather than adding a
        // second one. Committing with state loss allowed lets the commit run even after the state
        // has been saved.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.scheduled_workout_container,
                        PPScheduledWorkoutFragment.newInstance(workout))
                .commitAllowingStateLoss();

        Button goButton = (Button) view.findViewById(R.id.go_button);
        Button logButton = (Button) view.findViewById(R.id.log_workout_button);
        Button editButton = (Button) view.findViewById(R.id.edit_workout_button);
        Button raceButton = (Button) view.findViewById(R.id.edit_race_button);

        goButton.setVisibility(workout.workoutActionGo() ? View.VISIBLE : View.GONE);
        logButton.setVisibility(workout.workoutActionLog() ? View.VISIBLE : View.GONE);
        editButton.setVisibility(workout.workoutActionEdit() ? View.VISIBLE : View.GONE);
        raceButton.setVisibility(workout.workoutActionRace() ? View.VISIBLE : View.GONE);

        // Example: if go and log are both true, both buttons are visible, but only go gets bold
        // text and a listener, so tapping log does nothing.
        if (workout.workoutActionGo()) {
            Log.d(TAG, "WorkoutActionGo");
            FontManager.setTypeface(goButton, FontManager.OPENSANS_BOLD);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RunActivity.startActivity(getActivity(), workout);
                    // The hosting activity is closed after the run screen starts.
                    getActivity().finish();
                }
            });
        } else if (workout.workoutActionLog()) {
            Log.d(TAG, "WorkoutActionLog");
            FontManager.setTypeface(logButton, FontManager.OPENSANS_BOLD);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the add screen for the workout's scheduled date, with "default" as the
                    // second argument.
                    PPAddEditWorkoutActivity.startActivityForAdd(getActivity(), workout.dateScheduled(),
                            "default");
                    getActivity().finish();
                }
            });
        } else if (workout.workoutActionEdit()) {
            Log.d(TAG, "WorkoutActionEdit");
            FontManager.setTypeface(editButton, FontManager.OPENSANS_BOLD);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing needs the id from the arguments together with the scheduled date.
                    PPAddEditWorkoutActivity.startActivityForEdit(getActivity(), workout.dateScheduled(),
                            completedWorkoutId);
                    getActivity().finish();
                }
            });
        } else if (workout.workoutActionRace()) {
            Log.d(TAG, "workoutActionRace");
            FontManager.setTypeface(raceButton, FontManager.OPENSANS_BOLD);
            raceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is fetched once, so the same reference is used for the string
                    // lookup, the start call and finish.
                    final Activity activity = getActivity();
                    PPWebViewActivity.startActivity(activity,
                            String.format(RuncoachAPI.getEditRaceUrl(), SharedPrefs.getUser().userId, completedWorkoutId),
                            activity.getString(R.string.edit_race), true, false);
                    activity.finish();
                }
            });
        }

        return view;
    }
}
