/*
 * Calendar list entry carrying one week's summary text for a given date. List-diff identity is
 * decided by date and content by text, while equals and hashCode use both fields. It can be copied
 * through a Parcel.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.ui.calendar.CalendarItem;

import java.util.Objects;

import org.joda.time.DateTime;

public class WeeklySummary implements CalendarItem, Parcelable {
    public final String weeklyStatsDescription;
    /**
     * Date the calendar adapter places this row by, and its identity in areItemsTheSame.
     */
    private final DateTime dateTimeForAdapter;

    public WeeklySummary(String description, DateTime dateTimeForAdapter) {
        this.weeklyStatsDescription=description;
        this.dateTimeForAdapter= dateTimeForAdapter;
    }

    @Override
    public DateTime getDateTimeForAdapter() {
        return dateTimeForAdapter;
    }

    @Override
    public boolean areItemsTheSame(CalendarItem item) {
        // Same type and same date mean the same row, whatever the text.
        return (item instanceof WeeklySummary &&
                getDateTimeForAdapter().equals(item.getDateTimeForAdapter()));
    }

    @Override
    public boolean areContentsTheSame(CalendarItem newItem) {
        // Unchecked cast: any other CalendarItem type throws ClassCastException, so only a
        // WeeklySummary may be passed. The text comparison that follows is null-safe.
        WeeklySummary that= (WeeklySummary) newItem;
        return weeklyStatsDescription!=null ? weeklyStatsDescription.equals(that.weeklyStatsDescription) : that.weeklyStatsDescription==null;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeeklySummary that = (WeeklySummary) o;

        if (weeklyStatsDescription != null ? !weeklyStatsDescription.equals(that.weeklyStatsDescription) : that.weeklyStatsDescription != null)
            return false;
        return dateTimeForAdapter != null ? dateTimeForAdapter.equals(that.dateTimeForAdapter) : that.dateTimeForAdapter == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(weeklyStatsDescription, dateTimeForAdapter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.weeklyStatsDescription);
        // writeValue stores the Joda DateTime as a Serializable. The Parcel constructor reads it
        // back with readValue, after the string, in the same order.
        dest.writeValue( this.dateTimeForAdapter);
    }

    protected WeeklySummary(Parcel in) {
        this.weeklyStatsDescription= in.readString();
        this.dateTimeForAdapter=(DateTime) in.readValue(DateTime.class.getClassLoader());
    }

    public static final Parcelable.Creator<WeeklySummary> CREATOR = new Parcelable.Creator<WeeklySummary>() {
        @Override
        public WeeklySummary createFromParcel(Parcel source) {
            return new WeeklySummary(source);
        }

        @Override
        public WeeklySummary[] newArray(int size) {
            return new WeeklySummary[size];
        }
    };

    @Override
    public String toString() {
        return "WeeklySummary{" +
                "weeklyStatsDescription='" + weeklyStatsDescription + '\'' +
                ", dateTimeForAdapter=" + dateTimeForAdapter +
                '}';
    }
}
