/*
 * Unit tests for DateUtil's calendar month label, its round trip through parsing and formatting,
 * and date parsing, with no server involved.
 */
package com.melvato.movecoachlib.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;

public class DateUtilTest {

    @Test
    public void calendarMonthLabelParsesToTheFirstOfTheMonth() {
        // The month labels are English, so the default locale is set to US first.
        Locale.setDefault(Locale.US);
        DateTime month = DateUtil.specialParseForCalendarMonthChange("February 2024");
        assertEquals(new DateTime(2024, 2, 1, 0, 0), month);
        assertEquals("February 2024", DateUtil.getFormattedDateStringForCalendar(month));
        assertEquals("March 2024", DateUtil.getFormattedDateStringForCalendar(month.plusMonths(1)));
        // Formatting the current time and parsing it back gives the first of the current month.
        assertEquals(DateUtil.getDateTimeStartOfCurrentMonth(),
                DateUtil.specialParseForCalendarMonthChange(
                        DateUtil.getFormattedDateStringForCalendar(DateTime.now())));
    }

    @Test
    public void dateParsesToStartOfDay() {
        // The time of day is dropped, so 18:30 becomes midnight.
        assertEquals(new DateTime(2024, 5, 17, 0, 0), DateUtil.parseDateTimeStartOfDay("2024-05-17T18:30:00"));
    }
}
