/*
 * Defines the closed set of events that CalendarViewState.reduce accepts: a month scroll, a new
 * last-activity date, a centered date and new calendar data. Each event holds its payload in
 * public final fields and builds a readable log text in its constructor, which getLogText returns.
 */
package com.melvato.movecoachlib.ui.calendar;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.util.DateUtil;

import java.util.List;

import org.joda.time.DateTime;

public abstract class CalendarViewStateChange {
    private String logText;

    /**
     * Being private, this constructor can only be called by the nested subclasses, so no other
     * class can add an event type.
     */
    private CalendarViewStateChange(String logText) {
        this.logText = logText;
    }

    public String getLogText() {
        return this.logText;
    }

    public static final class VisibleMonthChange extends CalendarViewStateChange {
        public final String currentVisibleMonth;

        /**
         * The parameter name differs from the field name; the value is stored unchanged.
         */
        public VisibleMonthChange(String currentlyVisibleMonth) {
            super("User -> Scrolled to: " + currentlyVisibleMonth);
            this.currentVisibleMonth = currentlyVisibleMonth;
        }
    }

    public static final class LastActivityDateChange extends CalendarViewStateChange {
        public final String lastActivityDateString;

        public LastActivityDateChange(String lastActivityDateString) {
            super("Data -> Last Activity Date changed to: " + lastActivityDateString);
            this.lastActivityDateString = lastActivityDateString;
        }
    }

    public static final class DateCenteredChange extends CalendarViewStateChange {
        public final DateTime dateToCenter;
        public final String currentlyVisibleMonth;

        public DateCenteredChange(DateTime dateTime) {
            super("User -> Switched month to: " + dateTime.toString(App.dateTimeFormatter));
            this.dateToCenter = dateTime;
            // The visible-month label is derived from the date itself, so when reduce applies this
            // event, the month label follows the centered date.
            this.currentlyVisibleMonth = DateUtil
                    .getFormattedDateStringForCalendar(dateTime);
        }
    }

    public static final class DataChanged extends CalendarViewStateChange {
        public final List<CalendarItem> data;

        public DataChanged(List<CalendarItem> data) {
            // A date range is logged only when the list has two or more items, using the first and
            // last item's dates. A null list, an empty list and a one-item list all log "Nothing
            // set yet".
            super("Data -> Data changed. Date range: " +
                    ((data != null && !data.isEmpty() && data.size() > 1) ?
                            data.get(0).getDateTimeForAdapter().toString(App.dateTimeFormatter) + " to " +
                                    data.get(data.size()-1).getDateTimeForAdapter().toString(App.dateTimeFormatter) :
                            "Nothing set yet"));
            this.data = data;
        }
    }
}
