/*
 * Defines the calendar screen's contract. getState and render carry the whole CalendarViewState,
 * Actions are the screen updates to perform, and Intentions are the user requests exposed as
 * Flowables.
 */
package com.melvato.movecoachlib.ui.calendar;

import com.melvato.movecoachlib.ui.RecyclerViewBinding;

import io.reactivex.Flowable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The calendar screen: its state, what it shows (Actions) and what the user asks of it
 * (Intentions).
 */
public interface CalendarView {

    CalendarViewState getState();

    void render(CalendarViewState state);

    /**
     * Which end of the list more data is asked for.
     */
    enum ScrollDirections { TOP, BOTTOM }

    interface Actions {
        void showData(RecyclerViewBinding<List<CalendarItem>> data);

        void showCurrentDate(String currentDateText);

        void showLastActiveDate(String dateText);

        void centerDate(DateTime date);
    }

    interface Intentions {
        Flowable<DateTime> viewOneMonthBackRequest();

        Flowable<DateTime> viewOneMonthAheadRequest();

        Flowable<ScrollDirections> viewMoreDataRequest();

        /**
         * Emits the date the list should scroll to.
         */
        Flowable<DateTime> scrollRequest();
    }
}
