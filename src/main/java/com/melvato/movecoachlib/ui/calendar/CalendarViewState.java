/*
 * Holds the calendar screen's state as one value and produces a new state for each change event
 * through reduce, rather than editing fields. The caller feeds CalendarViewStateChange objects
 * into reduce and keeps the returned state. Fields are final, but the calendarItems list is passed
 * by reference: every state derived without a DataChanged event shares the same list object. The
 * state is Parcelable, so it can be written to a Parcel and rebuilt through CREATOR.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarViewState implements Parcelable {
    public final String currentVisibleMonth;
    public final boolean shouldDateBeCentered;
    public final DateTime dateToBeCentered;
    public final String lastActivityDateString;
    public final List<CalendarItem> calendarItems;

    /**
     * Starting state: the start of the current month formatted with the "MMMM yyyy" pattern,
     * centered on the start of today with centering requested, an empty last-activity string and
     * an empty mutable list.
     */
    public static final CalendarViewState DEFAULT = new CalendarViewState(
            DateUtil.getDateTimeStartOfCurrentMonth().toString("MMMM yyyy"),
            DateUtil.getDateTimeStartOfCurrentDay(), true, "", new ArrayList<CalendarItem>());

    /**
     * Clears the list in place. Any state that reduce built from this one without a DataChanged
     * event holds the same list, so those states lose their items as well.
     */
    public void dehydrate() {
        calendarItems.clear();
    }

    /**
     * The date parameter comes before the flag, unlike the field order. The list is stored as
     * given, not copied.
     */
    public CalendarViewState(String currentVisibleMonth, DateTime dateToBeCentered, boolean shouldDateBeCentered,
                      String lastActivityDateString, List<CalendarItem> calendarItems) {
        this.currentVisibleMonth    = currentVisibleMonth;
        this.shouldDateBeCentered   = shouldDateBeCentered;
        this.dateToBeCentered       = dateToBeCentered;
        this.lastActivityDateString = lastActivityDateString;
        this.calendarItems          = calendarItems;
    }

    /**
     * Only DateCenteredChange sets shouldDateBeCentered to true, and every other branch sets it to
     * false, so a centering request lasts for one state. For example, a DateCenteredChange
     * followed by a DataChanged leaves the flag false while keeping the centered date and month.
     */
    public CalendarViewState reduce(CalendarViewStateChange change) {
        CalendarViewState newState;
        if (change instanceof CalendarViewStateChange.DataChanged) {
            CalendarViewStateChange.DataChanged newChange = (CalendarViewStateChange.DataChanged) change;
            newState = new CalendarViewState(currentVisibleMonth, dateToBeCentered,
                    false, lastActivityDateString, newChange.data);
        } else if (change instanceof CalendarViewStateChange.DateCenteredChange) {
            CalendarViewStateChange.DateCenteredChange newChange = (CalendarViewStateChange.DateCenteredChange) change;
            newState = new CalendarViewState(newChange.currentlyVisibleMonth, newChange.dateToCenter,
                    true, lastActivityDateString, calendarItems);
        } else if (change instanceof CalendarViewStateChange.VisibleMonthChange) {
            CalendarViewStateChange.VisibleMonthChange newChange = (CalendarViewStateChange.VisibleMonthChange) change;
            newState = new CalendarViewState(newChange.currentVisibleMonth, dateToBeCentered,
                    false, lastActivityDateString, calendarItems);
        } else if (change instanceof CalendarViewStateChange.LastActivityDateChange) {
            CalendarViewStateChange.LastActivityDateChange newChange = (CalendarViewStateChange.LastActivityDateChange) change;
            newState = new CalendarViewState(currentVisibleMonth, dateToBeCentered,
                    false, newChange.lastActivityDateString, calendarItems);
        } else {
            // Any change subclass without a branch here fails hard instead of being ignored.
            throw new RuntimeException("Fatal: View state change not supported in CalendarViewState.");
        }
        return newState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.currentVisibleMonth);
        // The write order (string, serializable, byte, string, list) must match the read order in
        // the Parcel constructor exactly, or the fields are read from the wrong positions.
        dest.writeSerializable(this.dateToBeCentered);
        dest.writeByte(this.shouldDateBeCentered ? (byte) 1 : (byte) 0);
        dest.writeString(this.lastActivityDateString);
        dest.writeList(this.calendarItems);
    }

    protected CalendarViewState(Parcel in) {
        this.currentVisibleMonth = in.readString();
        // The cast only works because writeToParcel stored the date with writeSerializable.
        this.dateToBeCentered = (DateTime) in.readSerializable();
        this.shouldDateBeCentered = in.readByte() != 0;
        this.lastActivityDateString = in.readString();
        this.calendarItems = new ArrayList<>();
        // The items are read into a new list using CalendarItem's class loader, so a restored
        // state does not share its list with any earlier state.
        in.readList(this.calendarItems, CalendarItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<CalendarViewState> CREATOR = new Parcelable.Creator<CalendarViewState>() {
        @Override
        public CalendarViewState createFromParcel(Parcel source) {
            return new CalendarViewState(source);
        }

        @Override
        public CalendarViewState[] newArray(int size) {
            return new CalendarViewState[size];
        }
    };

    @Override
    public String toString() {
        // Logs only the item count, not the items themselves.
        return "\nCalendarViewState{" +
                "currentVisibleMonth='" + currentVisibleMonth + '\'' +
                ", dateToBeCentered=" + dateToBeCentered +
                ", shouldDateBeCentered=" + shouldDateBeCentered +
                ", lastActivityDateString='" + lastActivityDateString + '\'' +
                ", calendarItems=" + calendarItems.size() +
                '}';
    }
}
