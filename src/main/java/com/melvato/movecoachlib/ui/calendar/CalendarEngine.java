package com.melvato.movecoachlib.ui.calendar;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.model.WorkoutDay;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.FetchWeeklySummaries;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.repository.WeeklySummaryRepository;
import com.melvato.movecoachlib.util.DateUtil;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;

import rx.schedulers.Schedulers;

/**
 * Encapsulates the logic of composing the data that will be presented in the Calendar view. This
 * class is responsible for using the fetchWorkouts and fetchWeeklySummaries use cases to keep
 * the database populated for the local user.
 */
public class CalendarEngine {
    private ScheduledWorkoutRepository scheduledWorkoutRepository;
    private CompletedWorkoutRepository completedWorkoutRepository;
    private WeeklySummaryRepository weeklySummaryRepository;
    private FetchWorkoutsBetweenDates fetchWorkoutsBetweenDates;
    private FetchWeeklySummaries fetchWeeklySummaries;
    private Subject<List<CalendarItem>> subject;
    private CompositeDisposable compositeDisposable;
    private DateTime startDate;
    private DateTime endDate;
    private static final int MONTH_RADIUS = 1;

    public CalendarEngine() {
        scheduledWorkoutRepository = new ScheduledWorkoutRepository();
        completedWorkoutRepository = new CompletedWorkoutRepository();
        weeklySummaryRepository = new WeeklySummaryRepository();
        fetchWorkoutsBetweenDates = new FetchWorkoutsBetweenDates();
        fetchWeeklySummaries = new FetchWeeklySummaries();
        subject = PublishSubject.create();
        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Returns the query for the most recently logged completed workout date - this can be presented
     * in a view so the user knows the most recent history.
     */
    public Flowable<String> getLastActivityDate() {
        return completedWorkoutRepository.rXgetLastNCompletedWorkouts(1)
            .map(completedWorkouts -> {
                if (!completedWorkouts.isEmpty()) {
                    DateTime date = DateUtil.parse(completedWorkouts.get(0).dateScheduled());
                    return "Last Activity: " + date.toString(DateTimeFormat.forPattern("MMMM d"));
                } else {
                    // No completed workouts gives an empty label, not an error.
                    return "";
                }
            });
    }

    /**
     * Receives an event to "travel" to a specific date in the app - e.g. today. In response will
     * load data roughly one month before and after that date.
     */
    public void slideToMonth(DateTime date) {
        // Widens the window to whole months: one month before through one month after. For 15 Mar
        // this gives 1 Feb to 30 Apr. Both ends are at the start of the day, as the workout keys are.
        startDate = date.minusMonths(MONTH_RADIUS).dayOfMonth().withMinimumValue().withTimeAtStartOfDay();
        endDate = date.plusMonths(MONTH_RADIUS).dayOfMonth().withMaximumValue().withTimeAtStartOfDay();

        // Drops the previous range's streams so only the new range feeds the subject. The subject
        // itself is kept, so feeds already handed out keep receiving.
        compositeDisposable.clear();

        subscribeToDateRange(startDate, endDate);
    }

    /**
     * Requested from a user scrolling "down" or "ahead" in a view and requests data for one month more to the right
     * of what it currently presented.
     */
    public void slideMonthForward() {
        // Shifts the three-month window by one month and keeps its width. Feb 1–Apr 30 becomes Mar
        // 1–May 31; withMaximumValue corrects 30 May to 31 May. Needs slideToMonth first, or
        // startDate is null.
        startDate = startDate.plusMonths(1).dayOfMonth().withMinimumValue();
        endDate = endDate.plusMonths(1).dayOfMonth().withMaximumValue();

        compositeDisposable.clear();

        subscribeToDateRange(startDate, endDate);
    }

    /**
     * Requested from a user scrolling "up" or back in time in a view and requests data for one month more to the left
     * of what it currently presents.
     */
    public void slideMonthBackward() {
        startDate = startDate.minusMonths(1).dayOfMonth().withMinimumValue();
        endDate = endDate.minusMonths(1).dayOfMonth().withMaximumValue();

        compositeDisposable.clear();

        subscribeToDateRange(startDate, endDate);
    }

    /**
     * Starts loading before returning the feed. PublishSubject does not replay, so lists emitted
     * before subscription are lost. LATEST keeps only the newest list for a slow consumer.
     */
    public Flowable<List<CalendarItem>> getCalendarFeed(DateTime initialDate) {
        slideToMonth(initialDate);

        return subject.toFlowable(BackpressureStrategy.LATEST);
    }

    private void subscribeToDateRange(DateTime startDate, DateTime endDate) {
        // Not added to compositeDisposable, so clearing or stop() does not cancel it. The emitted
        // data is ignored; the repository flowable below supplies what is shown.
        fetchWeeklySummaries.execute(startDate, endDate).subscribeOn(Schedulers.io())
            .subscribe(summaries -> {}, error -> error.printStackTrace());

        // Fetches the middle month first. For Feb 1–Apr 30 this is Mar 1–Mar 31.
        fetchWorkoutsBetweenDates.execute(startDate.plusMonths(1).dayOfMonth().withMinimumValue(),
            endDate.minusMonths(1).dayOfMonth().withMaximumValue());

        // Outer months are fetched one second later. A slide within that second clears this and
        // cancels the prefetch.
        compositeDisposable.add(
            Completable.complete()
            .delay(1, TimeUnit.SECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

            .subscribe(() -> {
                    // Prefetch adjacent months to make scrolling more smooth.
                    fetchWorkoutsBetweenDates.execute(startDate, startDate.dayOfMonth().withMaximumValue());
                    fetchWorkoutsBetweenDates.execute(endDate.dayOfMonth().withMinimumValue(), endDate);
            }, error -> {})
        );

        Flowable<List<ScheduledWorkout>> scheduledFlowable = RxJavaInterop.toV2Flowable(
            scheduledWorkoutRepository
                .rXGetAllScheduledWorkoutsBetweenDates(startDate, endDate));

        Flowable<List<CompletedWorkout>> completedFlowable = RxJavaInterop.toV2Flowable(
            completedWorkoutRepository
                .rXGetAllCompletedWorkoutsBetweenDates(startDate, endDate));

        Flowable<List<WeeklySummary>> weeklySummaryFlowable =
            weeklySummaryRepository.get(startDate, endDate);

        // combineLatest emits only after both queries have emitted once. Every re-emission
        // rebuilds the map from a fresh getBaseData seed.
        Flowable<Map<DateTime, CalendarItem>> workoutsFlowable =
        Flowable.combineLatest(scheduledFlowable, completedFlowable, (scheduled, completed) -> {
            List<Workout> workouts = new ArrayList<>();
            workouts.addAll(scheduled);
            workouts.addAll(completed);
            return workouts;
        })
        .concatMap(
            workouts -> Flowable.fromIterable(workouts)
                .groupBy(Workout::dateScheduled)
                .flatMap(group -> group.toList().toFlowable())
                .scan(getBaseData(startDate, endDate), (acc, dayWorkouts) -> {
                DateTime scheduledDate = null;
                List<CompletedWorkout> completedWorkouts = new ArrayList<>();
                ScheduledWorkout scheduledWorkout = null;

                for (Workout each : dayWorkouts) {
                    // Same day as the others.
                    if (scheduledDate == null) {
                        // Find the 'date' of the elements in this 'stream'.
                        scheduledDate = DateUtil.parseDateTimeStartOfDay(each.dateScheduled());
                    }

                    if (each instanceof CompletedWorkout) {
                        completedWorkouts.add((CompletedWorkout) each);
                    } else {
                        // If a day has several scheduled workouts, the last one wins. Completed
                        // workouts are all kept.
                        scheduledWorkout = (ScheduledWorkout) each;
                    }
                }

                if (scheduledDate != null) {
                    // Replaces the placeholder only when this key equals a base key (same instant
                    // and chronology). Otherwise a new entry is appended at the end of the
                    // insertion order.
                    acc.put(scheduledDate, new WorkoutDay(completedWorkouts,
                        scheduledWorkout, DateUtil.getFormattedDateString(scheduledDate), scheduledDate));
                }

                return acc;

                }
            ).lastOrError().toFlowable()
        );

        compositeDisposable.add(
            Flowable.combineLatest(workoutsFlowable, weeklySummaryFlowable, (acc, summaries) -> {
                for (WeeklySummary each : summaries) {
                    // The +1 ms key matches the Sunday placeholder built in getBaseData, so the
                    // summary replaces it in place.
                    acc.put(each.getDateTimeForAdapter().plusMillis(1), each);
                }
                return acc;
            })
            .map(listMap -> new ArrayList<>(listMap.values()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(calendarItems -> {
                subject.onNext(calendarItems);
            },
                error -> {
                    Log.e("CalendarEngine", "ConcatMap Failed", error);
                })
        );
    }

    /**
     * One placeholder day per date from start to end inclusive. After each Sunday comes a weekly
     * placeholder keyed 1 ms later, so it has its own key and follows that Sunday in insertion
     * order.
     */
    private Map<DateTime, CalendarItem> getBaseData(DateTime startDate, DateTime endDate) {
        LinkedHashMap<DateTime, CalendarItem> acc = new LinkedHashMap<>();
        DateTime current = new DateTime(startDate);
        DateTime end = new DateTime(endDate);

        while (!current.isAfter(end)) {
            acc.put(current, new WorkoutDay(Collections.emptyList(), null,
                current.toString(App.dateTimeFormatter), current));

            if (current.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                WeeklySummary weeklySummary = new WeeklySummary("Weekly Totals: -",
                    current.plusMillis(1));
                acc.put(current.plusMillis(1), weeklySummary);
            }

            current = current.plusDays(1);
        }

        return acc;
    }

    /**
     * Cancels the range streams only; a later slide call restarts loading into the same subject.
     */
    public void stop() {
        compositeDisposable.clear();
    }
}
