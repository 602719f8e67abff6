package com.melvato.movecoachlib.ui.calendar;

import android.os.Parcelable;

import org.joda.time.DateTime;

/**
 * A row of the calendar list: a day (WorkoutDay) or a week's summary (WeeklySummary).
 */
public interface CalendarItem extends Parcelable {

    DateTime getDateTimeForAdapter();

    boolean areItemsTheSame(CalendarItem item);

    boolean areContentsTheSame(CalendarItem newItem);
}
