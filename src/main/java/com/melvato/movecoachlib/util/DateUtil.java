package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.App;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date parsing and formatting for the calendar and the workout lists. Dates are ISO text
 * ("2024-05-01", optionally with a time); the calendar's month label is "MMMM yyyy".
 */
public class DateUtil {

    private static final DateTimeFormatter CALENDAR_MONTH = DateTimeFormat.forPattern("MMMM yyyy");

    public static DateTime parse(String date) {
        return DateTime.parse(date);
    }

    public static DateTime parseDateTimeStartOfDay(String date) {
        return parse(date).withTimeAtStartOfDay();
    }

    public static String getFormattedDateString(DateTime dateTime) {
        return dateTime.toString(App.dateTimeFormatter);
    }

    /** Reads a calendar month label ("May 2024") as the first day of that month. */
    public static DateTime specialParseForCalendarMonthChange(String monthLabel) {
        return CALENDAR_MONTH.parseDateTime(monthLabel).withTimeAtStartOfDay();
    }

    public static String getFormattedDateStringForCalendar(DateTime dateTime) {
        return dateTime.toString(CALENDAR_MONTH);
    }

    public static DateTime getDateTimeStartOfCurrentMonth() {
        return getDateTimeStartOfCurrentDay().withDayOfMonth(1);
    }

    public static DateTime getDateTimeStartOfCurrentDay() {
        return DateTime.now().withTimeAtStartOfDay();
    }
}
