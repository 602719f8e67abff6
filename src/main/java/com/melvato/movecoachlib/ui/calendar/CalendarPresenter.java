/*
 * Turns the view's intentions and the engine's data into successive CalendarViewState values.
 * start() builds change streams for calendar data, last-activity text, the visible month and
 * one-month jumps, merges them and folds them through CalendarViewState.reduce, seeded with the
 * view's current state, rendering each result. A separate subscription moves the engine's window
 * when the list reaches an edge. stop() ends the engine's loading and all subscriptions, and
 * start() can be called again afterwards.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.util.Log;

import com.melvato.movecoachlib.util.DateUtil;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

/**
 * MVI-esque Presenter responsible for "composing" the relevant data for the Calendar view
 * and exposing the result further down the pipeline to the Renderer that will then eventually
 * present the data to the user.
 */
public class CalendarPresenter {
    private CalendarView calendarView;
    private CalendarView.Intentions intentions;
    private CompositeDisposable compositeDisposable;
    private CalendarEngine calendarEngine;

    public CalendarPresenter(CalendarView calendarView, CalendarView.Intentions intentions) {
        this.calendarView = calendarView;
        this.intentions = intentions;
        this.compositeDisposable = new CompositeDisposable();
        calendarEngine = new CalendarEngine();
    }

    public void start() {
        // getCalendarFeed also calls slideToMonth, so every start reloads the window around the
        // visible month.
        Flowable<CalendarViewStateChange> dataStream = calendarEngine
            .getCalendarFeed(DateUtil.specialParseForCalendarMonthChange(
                calendarView.getState().currentVisibleMonth))
            .map(CalendarViewStateChange.DataChanged::new);

        Flowable<CalendarViewStateChange.LastActivityDateChange> lastActivityStream = calendarEngine
            .getLastActivityDate()
            .distinctUntilChanged()
            .map(CalendarViewStateChange.LastActivityDateChange::new);

        // distinctUntilChanged here drops only repeated identical dates, so several days of one
        // month still pass; the renderer's own distinctUntilChanged on currentVisibleMonth filters
        // those out.
        Flowable<CalendarViewStateChange.VisibleMonthChange> scrollStream = intentions.scrollRequest()
            .distinctUntilChanged()
            .map(date -> new CalendarViewStateChange.VisibleMonthChange(
                DateUtil.getFormattedDateStringForCalendar(date)));

        // The engine is moved to the new month before the 350 ms delay, so reloading has already
        // begun when the centring change reaches the reducer; for a February date the window
        // becomes 1 January to 31 March.
        Flowable<CalendarViewStateChange.DateCenteredChange> nextMonthStream = intentions
            .viewOneMonthAheadRequest()
            .map(date -> date.plusMonths(1))
            .doOnNext(date -> calendarEngine.slideToMonth(date))
            .delay(350, TimeUnit.MILLISECONDS)
            .map(CalendarViewStateChange.DateCenteredChange::new);

        Flowable<CalendarViewStateChange.DateCenteredChange> backStream = intentions
            .viewOneMonthBackRequest()
            .map(date -> date.minusMonths(1))
            .doOnNext(date -> calendarEngine.slideToMonth(date))
            .delay(350, TimeUnit.MILLISECONDS)
            .map(date -> new CalendarViewStateChange.DateCenteredChange(date));

        // TOP slides both ends of the window one month back; any other direction slides them one
        // month forward.
        compositeDisposable.add(
            intentions.viewMoreDataRequest()
                .subscribe(scrollDirection -> {
                    if (scrollDirection.equals(CalendarView.ScrollDirections.TOP)) {
                        Log.d("CalendarPresenter", "Scrolled to TOP");
                        calendarEngine.slideMonthBackward();
                    } else {
                        Log.d("CalendarPresenter", "Scrolled to BOTTOM");
                        calendarEngine.slideMonthForward();
                    }
                }));

        // All state changes go through the reducer before being rendered.
        compositeDisposable.add(
            dataStream.mergeWith(scrollStream)
                .mergeWith(lastActivityStream)
                .mergeWith(nextMonthStream)
                .mergeWith(backStream)
                .doOnNext(change -> Log.d("CalendarPresenter", change.getLogText()))
                .scan(calendarView.getState(), CalendarViewState::reduce)
                .subscribe(state -> {
                    // scan emits its seed first, so the view is rendered once immediately on
                    // start.
                    calendarView.render(state);
                }, error -> {
                    // An error ends the merged stream, and no further states are rendered until
                    // stop and start are called again.
                    error.printStackTrace();
                }));
    }

    public void stop() {
        calendarEngine.stop();
        compositeDisposable.clear();
    }

}
