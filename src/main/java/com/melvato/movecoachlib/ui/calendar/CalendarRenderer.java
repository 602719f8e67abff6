/*
 * Splits each rendered CalendarViewState into four view updates, so each of the fragment's Actions
 * methods runs only when its part of the state changes. render() pushes states into a serialized
 * PublishRelay. start() subscribes four chains to it, each mapping one field, dropping repeats and
 * calling back on the main scheduler, and stop() disposes them. States rendered before start() or
 * after stop() are not replayed.
 */
package com.melvato.movecoachlib.ui.calendar;

import androidx.recyclerview.widget.DiffUtil;

import com.melvato.movecoachlib.ui.RecyclerViewBinding;
import com.melvato.movecoachlib.ui.StateRenderer;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Correct Calendar view state should be the responsibility of this Renderer.
 */
public class CalendarRenderer implements StateRenderer<CalendarViewState> {
    private CalendarView.Actions actions;
    private Relay<CalendarViewState> state;
    private CompositeDisposable compositeDisposable;
    private Scheduler comp;
    private Scheduler main;

    public CalendarRenderer(CalendarView.Actions actions, Scheduler comp, Scheduler main) {
        this.actions = actions;
        this.comp = comp;
        this.main = main;
        this.state = PublishRelay.create();
        // Serializing lets render be called from different threads without overlapping emissions
        // to the subscribers.
        this.state = state.toSerialized();

        compositeDisposable = new CompositeDisposable();
    }

    @Override
    public void start() {
        compositeDisposable.add(
            state
                .map(state -> state.currentVisibleMonth)
                .distinctUntilChanged()
                .subscribeOn(comp)
                .observeOn(main)
                .subscribe(actions::showCurrentDate, Throwable::printStackTrace)
        );

        compositeDisposable.add(
            state
                .map(state -> state.lastActivityDateString)
                .distinctUntilChanged()
                .subscribeOn(comp)
                .observeOn(main)
                .subscribe(actions::showLastActiveDate, Throwable::printStackTrace)
        );

        // The list is copied and wrapped with a null diff. scan without a seed passes the first
        // binding through unchanged, then pairs each new list with a DiffUtil result computed
        // against the previous one.
        compositeDisposable.add(
            state
                .map(state -> state.calendarItems)
                .distinctUntilChanged()
                .map(list -> new ArrayList<>(list))
                .map(calendarItems -> new RecyclerViewBinding(null, calendarItems))
                .scan(this::calculateDiff)
                .subscribeOn(comp)
                .observeOn(main)
                .subscribe(actions::showData, Throwable::printStackTrace)
        );

        compositeDisposable.add(
            // subscribed at once: the first state, which centres today, comes as the presenter starts
            state
                .filter(state -> state.shouldDateBeCentered)
                .map(state -> state.dateToBeCentered)
                .distinctUntilChanged()
                .observeOn(main)
                .subscribe(actions::centerDate, Throwable::printStackTrace)
        );
    }

    @Override
    public void stop() {
        compositeDisposable.clear();
    }

    @Override
    public void render(CalendarViewState model) {
        state.accept(model);
    }

    /**
     * Compares old and new items by delegating to CalendarItem's areItemsTheSame and
     * areContentsTheSame. It returns the new list together with the result, and that list becomes
     * the old side of the next comparison.
     */
    private RecyclerViewBinding<List<CalendarItem>> calculateDiff(
        RecyclerViewBinding<List<CalendarItem>> oldList,
        RecyclerViewBinding<List<CalendarItem>> newList) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.collection.size();
            }

            @Override
            public int getNewListSize() {
                return newList.collection.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return oldList.collection.get(oldItemPosition)
                    .areItemsTheSame(newList.collection.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return oldList.collection.get(oldItemPosition)
                    .areContentsTheSame(newList.collection.get(newItemPosition));
            }
        });

        return new RecyclerViewBinding(diffResult, newList.collection);
    }
}
