/*
 * Reads today's workouts from the local stores on each subscription and returns them in one list,
 * scheduled ones first and completed ones after.
 */
package com.melvato.movecoachlib.repository.todayPage;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;

import org.joda.time.DateTime;

import java.util.ArrayList;

import rx.Observable;

/**
 * Today's scheduled and completed workouts, as the last sync stored them.
 */
public class TodayWorkoutRepository {

    public Observable<ArrayList<Workout>> getTodayWorkoutData() {
        return Observable.fromCallable(() -> {
            DateTime start = App.dateToday();
            // Inclusive end one millisecond before the next day begins: a start at 00:00:00.000
            // gives 23:59:59.999, so the following midnight is left out.
            DateTime end = start.plusDays(1).minusMillis(1);
            ArrayList<Workout> workouts = new ArrayList<>(new ScheduledWorkoutRepository().getAllScheduledWorkoutsBetweenDates(start, end));
            workouts.addAll(new CompletedWorkoutRepository().getAllCompletedWorkoutsBetweenDates(start, end));
            return workouts;
        });
    }
}
