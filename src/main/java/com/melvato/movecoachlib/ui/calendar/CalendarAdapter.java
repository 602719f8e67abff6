/*
 * Shows a vertical list of dated calendar items and asks for more data as the user nears either
 * end. The constructor installs itself on the given RecyclerView along with a scroll listener that
 * publishes the first visible item's date on one relay and a TOP or BOTTOM request on another.
 * setItems swaps in a new list and applies its diff or a full refresh. Then, 500 ms later, it
 * performs any scroll requested while the list was empty and clears the loading flag that blocks
 * further requests. Each row's type comes from asking the delegates in turn which one handles that
 * position.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.ui.RecyclerViewBinding;
import com.melvato.movecoachlib.util.AdapterDelegate;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class CalendarAdapter extends RecyclerView.Adapter {

    /**
     * Distance in items from either end at which more data is requested.
     */
    private final static int LOADING_THRESHOLD = 10;
    private final static String TAG = "CalendarAdapter";
    private List<CalendarItem> items = new ArrayList<>();
    /**
     * Order matters: a delegate's index is its view type, and the first delegate that accepts a
     * position wins.
     */
    private List<AdapterDelegate<List<CalendarItem>>> delegates = new ArrayList<>();
    /**
     * True from a request until 500 ms after the next setItems, so a burst of scroll events sends
     * a single request.
     */
    private boolean loading = false;
    private Disposable loadingDisposable = null;
    /**
     * Date asked for while the list was empty; it is applied after the next setItems.
     */
    private DateTime pendingScrollDate = null;
    private Relay<CalendarView.ScrollDirections> scrollLimitRelay;
    private Relay<DateTime> scrollRelay;
    private LinearLayoutManager linearLayoutManager;
    RecyclerView recyclerView;

    public CalendarAdapter(Context context, WorkoutDayAdapterDelegate.Callback dayCallback, RecyclerView recyclerView,
                           Relay<CalendarView.ScrollDirections> scrollLimitRelay,
                           Relay<DateTime> scrollRelay) {
        // With stable ids off, RecyclerView does not match holders across updates by getItemId.
        setHasStableIds(false);

        delegates.add(new WorkoutDayAdapterDelegate(context, dayCallback));
        delegates.add(new WeeklySummaryAdapterDelegate());

        this.scrollLimitRelay = scrollLimitRelay;
        this.scrollRelay = scrollRelay;
        this.recyclerView = recyclerView;

        recyclerView.setLayoutManager(linearLayoutManager = new LinearLayoutManager(context));
        recyclerView.setAdapter(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int itemCount = linearLayoutManager.getItemCount();
                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = linearLayoutManager
                        .findLastCompletelyVisibleItemPosition();
                // The date goes out only once some item is fully visible, and it is the first
                // visible item's date, which may be partly off screen.
                if (items.size() != 0 && lastVisiblePosition != -1) {
                    scrollRelay.accept(items.get(firstVisiblePosition).getDateTimeForAdapter());
                }

                // request more items when close to either end of the list
                if (lastVisiblePosition >= itemCount - LOADING_THRESHOLD) {
                    // Example: with 50 items, a last fully visible position of 40 reaches 50 - 10
                    // and sends BOTTOM; TOP is tested only when this fails, so a list short enough
                    // to meet both sends BOTTOM.
                    if (!loading) {
                        loading = true;
                        scrollLimitRelay.accept(CalendarView.ScrollDirections.BOTTOM);
                    }
                } else if (firstVisiblePosition <= LOADING_THRESHOLD) {
                    // Example: a first visible position of 10 still meets the threshold and sends
                    // TOP.
                    if (!loading) {
                        loading = true;
                        scrollLimitRelay.accept(CalendarView.ScrollDirections.TOP);
                    }
                }
            }
        });
    }

    public void scrollToDate(DateTime dateToScrollTo) {
        if (items.size() == 0) {
            // remembered until the next setItems() call
            pendingScrollDate = dateToScrollTo;
        } else {
            // Items must be in ascending date order for the binary search. Only an exact match
            // scrolls: dates Mon, Tue, Wed with Tue asked for give index 1, which is placed at the
            // top.
            List<DateTime> dateTimeList = Observable.fromIterable(items).map(CalendarItem::getDateTimeForAdapter).toList()
                    .blockingGet();
            int positionToScrollTo = Collections.binarySearch(dateTimeList, dateToScrollTo,
                    DateTime::compareTo);

            // A date that is not present yields a negative insertion result, which is ignored
            // here.
            if (positionToScrollTo <= items.size() - 1 && positionToScrollTo >= 0) {
                linearLayoutManager.scrollToPositionWithOffset(positionToScrollTo, 0);
            }
        }
    }

    public DateTime getFirstVisibleDate() {
        if (linearLayoutManager != null) {
            // Null before layout or when nothing is visible.
            int position = linearLayoutManager.findFirstVisibleItemPosition();

            if (position != RecyclerView.NO_POSITION) {
                return items.get(position).getDateTimeForAdapter();
            }
        }
        return null;
    }

    public void setItems(RecyclerViewBinding<List<CalendarItem>> changes) {
        // Set here as well, so scrolls during the refresh and the following 500 ms send no
        // request, even when no request led to this update.
        loading = true;
        // The caller's list is kept by reference, not copied.
        items = changes.collection;
        if (changes.diff != null)
            changes.diff.dispatchUpdatesTo(this);
        else
            notifyDataSetChanged();

        // Cancels the delay from an earlier update, so only the latest update scrolls and clears
        // loading.
        if (loadingDisposable != null) {
            loadingDisposable.dispose();
        }

        // The callback runs on the main thread 500 ms after the update, where it touches the
        // layout manager.
        loadingDisposable = Completable.complete().delay(500, TimeUnit
                .MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {

                    if (pendingScrollDate != null) {
                        // cleared first: with no items yet, scrollToDate remembers the date again
                        DateTime date = pendingScrollDate;
                        pendingScrollDate = null;
                        scrollToDate(date);
                    }
                    loading = false;
                }
        );
    }

    @Override
    public long getItemId(int position) {
        // Epoch milliseconds of the item's date, so two items at the same instant share an id.
        return items.get(position).getDateTimeForAdapter().getMillis();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        for (AdapterDelegate<List<CalendarItem>> delegate : delegates) {
            if (delegate.isForViewType(items, position)) {
                // Each delegate appears once in the list, so indexOf gives its position, a type
                // from 0 to size - 1.
                return delegates.indexOf(delegate);
            }
        }
        // Reached when no delegate accepts the item at this position.
        throw new RuntimeException("No Adapter Delegate found for position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.get(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's recorded type, so binding goes to the delegate that created the
        // holder.
        delegates.get(holder.getItemViewType()).onBindViewHolder(items, position, holder);
    }
}
