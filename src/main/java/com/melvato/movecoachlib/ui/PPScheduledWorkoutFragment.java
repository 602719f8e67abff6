/*
 * Shows one ScheduledWorkout, which it receives as a Parcelable argument. The screen has a date
 * header, a title and optional short-description, warmup, assignment and cooldown sections. Each
 * optional section is hidden with GONE when its text is empty. A YouTube icon is shown, and opens
 * YoutubeActivity with the workout's video URL, only when that URL is non-empty. The fragment must
 * be built through newInstance so the argument is present.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PPScheduledWorkoutFragment extends Fragment {

    private static final String ARG_WORKOUT = "WORKOUT";
    private static final String TAG = "PPScheduledWorkoutFragment";

    // Create a new instance of PPScheduledWorkoutFragment, providing the workout
    // as an argument.
    public static PPScheduledWorkoutFragment newInstance(ScheduledWorkout workout) {
        PPScheduledWorkoutFragment f = new PPScheduledWorkoutFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_WORKOUT, workout);
        f.setArguments(args);

        return f;
    }

    /**
     * The framework needs an empty constructor to re-create the fragment. All state travels in the
     * arguments bundle instead.
     */
    public PPScheduledWorkoutFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ppscheduled_workout, container, false);

        // Reads back the workout stored by newInstance. If it is missing, the first method call on
        // workout below throws a NullPointerException.
        final ScheduledWorkout workout = getArguments().getParcelable(ARG_WORKOUT);

        TextView date = v.findViewById(R.id.date);
        TextView title = v.findViewById(R.id.workout_title);
        TextView shortDesc = v.findViewById(R.id.short_desc);
        TextView warmupLabel = v.findViewById(R.id.warmup_label);
        TextView warmupDesc = v.findViewById(R.id.warmup_desc);
        TextView assignmentLabel = v.findViewById(R.id.assignment_label);
        TextView assignmentDesc = v.findViewById(R.id.assignment_desc);
        TextView cooldownLabel = v.findViewById(R.id.cooldown_label);
        TextView cooldownDesc = v.findViewById(R.id.cooldown_desc);
        ImageView youtubeIcon = v.findViewById(R.id.youtube_icon);

        FontManager.setTypeface(date, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(title,FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(shortDesc,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(warmupLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(warmupDesc,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(assignmentLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(assignmentDesc,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(cooldownLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(cooldownDesc,FontManager.OPENSANS_REGULAR);

        // The stored date string is parsed with App.dateTimeFormatter and reformatted as full
        // month name plus day, so the fifth of March shows as "March 5". That text is then
        // inserted into R.string.assignment_date.
        LocalDate dateScheduled = LocalDate.parse(workout.dateScheduled(), App.dateTimeFormatter);
        date.setText(getString(R.string.assignment_date, dateScheduled.toString(DateTimeFormat.forPattern("MMMM d"))));

        title.setText(workout.workoutTypeName());

        // GONE rather than INVISIBLE, so an empty description takes up no space in the layout.
        if(workout.shortDescription().length() > 0) {
            shortDesc.setText(workout.shortDescription());
        } else {
            shortDesc.setVisibility(View.GONE);
        }

        // The label and its text are hidden together, so no section header is left over a blank
        // body. The same rule applies to the assignment and cooldown sections below.
        if(workout.displayWarmup().length() >0) {
            warmupDesc.setText(workout.displayWarmup());
        } else {
            warmupLabel.setVisibility(View.GONE);
            warmupDesc.setVisibility(View.GONE);
        }

        if(workout.displayAssignment().length() >0) {
            assignmentDesc.setText(workout.displayAssignment());
        } else {
            assignmentLabel.setVisibility(View.GONE);
            assignmentDesc.setVisibility(View.GONE);
        }

        if(workout.displayCooldown().length() >0) {
            cooldownDesc.setText(workout.displayCooldown());
        } else {
            cooldownLabel.setVisibility(View.GONE);
            cooldownDesc.setVisibility(View.GONE);
        }

        // The icon is made visible only here; otherwise it keeps whatever visibility the layout
        // gives it. The click handler reads the URL again from the final workout when the icon is
        // tapped.
        if(workout.getVideoUrl().length() > 0) {
            youtubeIcon.setVisibility(View.VISIBLE);
            youtubeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "youtube url: " + workout.getVideoUrl());
                    YoutubeActivity.startActivity(getContext(), workout.getVideoUrl());
                }
            });
        }


        return v;
    }

}
