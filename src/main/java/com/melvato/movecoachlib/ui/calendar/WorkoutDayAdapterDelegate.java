/*
 * Renders a WorkoutDay row and wires its taps. Binding fills in the date and the scheduled
 * workout's short text, shows a check mark when any workout was done, and rebuilds one text entry
 * per completed workout. Taps lead to WorkoutSummaryActivity or PPCalendarDayActivity; a day with
 * nothing scheduled goes to the Callback instead.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.WorkoutDay;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.AdapterDelegate;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.List;

/**
 * The row of a day: its date, its scheduled workout and the workouts done on it. Tapping the day
 * opens its scheduled workout; tapping a done workout opens its summary.
 */
public class WorkoutDayAdapterDelegate implements AdapterDelegate<List<CalendarItem>> {

    /**
     * This context is used to inflate entries and start activities.
     */
    private final Context context;
    private final Callback callback;

    /**
     * Lets the host react to a tap on a day that has no scheduled workout.
     */
    public interface Callback {
        void onDateNoAssignmentClicked();
    }

    public WorkoutDayAdapterDelegate(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public boolean isForViewType(List<CalendarItem> items, int position) {
        return items.get(position) instanceof WorkoutDay;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_calendar_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(List<CalendarItem> items, int position, RecyclerView.ViewHolder holder) {
        WorkoutDay day = (WorkoutDay) items.get(position);
        // The date uses Joda patterns: "EEE" gives the short weekday name and "d" the day with no
        // leading zero, e.g. 7.
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.date_weekday)).setText(day.getDateTimeForAdapter().toString("EEE"));
        ((TextView) row.findViewById(R.id.date_day)).setText(day.getDateTimeForAdapter().toString("d"));
        ((TextView) row.findViewById(R.id.date_activity)).setText(day.scheduledWorkout == null
                ? "" : day.scheduledWorkout.shortDescription());
        // INVISIBLE, rather than GONE, keeps the check mark's space, so rows line up whether or
        // not a workout was done.
        row.findViewById(R.id.date_checkmark).setVisibility(day.completedWorkouts.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        LinearLayout entries = row.findViewById(R.id.date_cell);
        // Holders are reused, so the previous day's entries are removed before this day's are
        // added; otherwise they would pile up.
        entries.removeAllViews();
        for (CompletedWorkout workout : day.completedWorkouts) {
            // The entry is inflated against entries with attachToRoot false, so it gets the
            // parent's layout params and is added by addView below.
            TextView entry = (TextView) LayoutInflater.from(context).inflate(R.layout.view_calendar_row_activity_entry, entries, false);
            // The text is the type name, the distance and the time in default units, separated by
            // two spaces each.
            entry.setText(workout.workoutTypeName() + "  "
                    + MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, workout.totalDistance(), false)
                    + "  " + MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, workout.totalSeconds(), false));
            // Each listener captures its own workout, so every entry opens its own summary.
            entry.setOnClickListener(v -> WorkoutSummaryActivity.startWorkoutSummary(context, workout.id(), true, false));
            entries.addView(entry);
        }

        // The row's listener is set on every bind, which replaces the one left from the holder's
        // previous day.
        row.setOnClickListener(v -> {
            if (day.scheduledWorkout == null) {
                callback.onDateNoAssignmentClicked();
            } else {
                // Only the first completed workout's id is passed; an empty string is passed when
                // the day has none.
                PPCalendarDayActivity.startActivity(context, day.scheduledWorkout,
                        day.completedWorkouts.isEmpty() ? "" : day.completedWorkouts.get(0).id());
            }
        });
    }
}
