/*
 * Holds one calendar day for a list that diffs its rows: the date identifies the row, while the
 * completed workouts and the scheduled one decide whether the row must be redrawn. It also
 * flattens itself into a Parcel and back, writing and reading its four fields in the same order.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.ui.calendar.CalendarItem;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A calendar row for one day: its scheduled workout (or none) and the workouts done on it.
 */
public class WorkoutDay implements CalendarItem {

    public final List<CompletedWorkout> completedWorkouts;
    public final ScheduledWorkout scheduledWorkout;
    public final String formattedDate;
    /**
     * Kept private and exposed only through getDateTimeForAdapter, which the diffing uses as the
     * row's identity.
     */
    private final DateTime dateTime;

    public WorkoutDay(List<CompletedWorkout> completedWorkouts, ScheduledWorkout scheduledWorkout,
                      String formattedDate, DateTime dateTime) {
        this.completedWorkouts = completedWorkouts;
        this.scheduledWorkout = scheduledWorkout;
        this.formattedDate = formattedDate;
        this.dateTime = dateTime;
    }

    @Override
    public DateTime getDateTimeForAdapter() {
        return dateTime;
    }

    @Override
    public boolean areItemsTheSame(CalendarItem item) {
        // Two items are the same row only when both are WorkoutDays with equal DateTimes; another
        // CalendarItem type at the same date counts as a different row.
        return item instanceof WorkoutDay && dateTime.equals(item.getDateTimeForAdapter());
    }

    @Override
    public boolean areContentsTheSame(CalendarItem newItem) {
        WorkoutDay that = (WorkoutDay) newItem;
        // formattedDate is left out, so a day whose label alone changes counts as unchanged;
        // Objects.equals lets either scheduled workout be null.
        return completedWorkouts.equals(that.completedWorkouts) && Objects.equals(scheduledWorkout, that.scheduledWorkout);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (list, scheduled workout, date text, instant) must match the reads in
        // WorkoutDay(Parcel); swapping two writes would read each field from the wrong bytes.
        dest.writeTypedList(completedWorkouts);
        dest.writeParcelable(scheduledWorkout, flags);
        dest.writeString(formattedDate);
        dest.writeSerializable(dateTime);
    }

    protected WorkoutDay(Parcel in) {
        completedWorkouts = new ArrayList<>();
        in.readTypedList(completedWorkouts, CompletedWorkout.CREATOR);
        scheduledWorkout = in.readParcelable(ScheduledWorkout.class.getClassLoader());
        formattedDate = in.readString();
        dateTime = (DateTime) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WorkoutDay> CREATOR = new Creator<WorkoutDay>() {
        @Override
        public WorkoutDay createFromParcel(Parcel in) {
            return new WorkoutDay(in);
        }

        @Override
        public WorkoutDay[] newArray(int size) {
            return new WorkoutDay[size];
        }
    };
}
