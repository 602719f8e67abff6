/*
 * Writes a profile and its optional stats into an already inflated profile screen, given its root
 * view. render sets the header texts and picture, rebuilds the totals list from the stats, and
 * rebuilds the recent-workouts list from the profile's workouts followed by its personal bests.
 * line builds every row as a plain TextView. Both lists are cleared before refilling, so render
 * can run again on the same root without duplicating rows.
 */
package com.melvato.movecoachlib.ui.profile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.model.PersonalBest;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.MeasureUtils;

/**
 * Fills a profile screen (layout fragment_ppprofile) with an athlete's full profile and stats:
 * name, picture, this and last week's and month's distance, totals, recent workouts and bests.
 */
final class ProfileView {

    private ProfileView() {
    }

    /**
     * Appends one text row to list. The padding is in raw pixels, not dp, and onClick may be null
     * for rows that only display text.
     */
    static void line(LinearLayout list, String text, View.OnClickListener onClick) {
        TextView view = new TextView(list.getContext());
        view.setText(text);
        view.setPadding(0, 6, 0, 6);
        view.setTextColor(list.getContext().getResources().getColor(R.color.textColorPrimary));
        view.setOnClickListener(onClick);
        list.addView(view);
    }

    /**
     * profile must be non-null and stats may be null. own decides whether workout rows are
     * clickable.
     */
    static void render(View root, PPUserFullProfile profile, PPUserFullStats stats, boolean own) {
        Context context = root.getContext();
        ((TextView) root.findViewById(R.id.user_name)).setText(profile.getFullName());
        ((TextView) root.findViewById(R.id.activity_stats)).setText(
                context.getString(R.string.profile_active_since, profile.activeSince) + (profile.location == null || profile.location.isEmpty() ? "" : " \u00b7 " + profile.location));
        // profile.image is dereferenced directly, so it must be non-null. When it is empty, the
        // layout's default picture stays.
        if (!profile.image.isEmpty()) {
            Glide.with(context).load(profile.image).into((ImageView) root.findViewById(R.id.profile_pic));
        }

        ((TextView) root.findViewById(R.id.workout_stats)).setText(
                context.getString(R.string.profile_this_week) + ": " + profile.weeklyCurrentMiles + " mi, " + profile.weeklyCurrentWorkouts + "\n"
                + context.getString(R.string.profile_last_week) + ": " + profile.weeklyPastMiles + " mi, " + profile.weeklyPastWorkouts + "\n"
                + context.getString(R.string.profile_this_month) + ": " + profile.monthlyCurrentMiles + " mi, " + profile.monthlyCurrentWorkouts + "\n"
                + context.getString(R.string.profile_last_month) + ": " + profile.monthlyPastMiles + " mi, " + profile.monthlyPastWorkouts);

        LinearLayout totals = root.findViewById(R.id.personal_stats_list);
        // Cleared first because render runs again for the same root when the stats arrive after
        // the profile.
        totals.removeAllViews();
        // Without stats, or without their personStats, the totals list stays empty.
        if (stats != null && stats.personStats != null) {
            line(totals, context.getString(R.string.profile_distance) + ": " + stats.personStats.totalDistance + " mi", null);
            line(totals, "Workouts: " + stats.personStats.workouts, null);
            // The cast drops the fraction, so 3.0 milestones shows as 3.
            line(totals, context.getString(R.string.profile_milestones) + ": " + (int) stats.personStats.milestones, null);
            line(totals, "Points: " + stats.personStats.points, null);
        }

        LinearLayout workouts = root.findViewById(R.id.recent_workouts);
        workouts.removeAllViews();
        // Workouts and personal bests share the recent_workouts list, with workouts first. The
        // distance is given in meters and formatted by MeasureUtils in default units.
        for (PPUserFullProfile.WorkoutBrief workout : profile.workouts) {
            line(workouts, workout.workoutTypeName + "  " + workout.dateFormatted + "  "
                    + MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, workout.meters, false)
                    + "  " + workout.timeFormatted,
                    own ? v -> WorkoutSummaryActivity.startWorkoutSummary(context, workout.id, true, false) : null);
        }
        // Personal best rows are never clickable.
        for (PersonalBest best : profile.personalBests) {
            line(workouts, context.getString(R.string.profile_personal_best) + ": " + best.distanceName + " " + best.raceTime + " (" + best.raceName + ")", null);
        }
    }
}
