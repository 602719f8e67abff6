/*
 * Hosts the calendar screen: it inflates the layout, builds the list adapter and turns button
 * clicks and adapter scroll events into relays that the presenter reads as Flowables. The
 * presenter reduces those intents, together with the engine's data, into a CalendarViewState and
 * calls render. render stores the state here and hands it to the renderer, whose subscriptions
 * call back showData, showCurrentDate, showLastActiveDate and centerDate. The fragment owns the
 * current state: the presenter reads it as its reducer seed, the month buttons read it, and it is
 * saved and restored when the fragment is recreated. Loading starts in onStart and stops in
 * onStop.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.AwesomeButton;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.RecyclerViewBinding;
import com.melvato.movecoachlib.ui.StateRenderer;
import com.melvato.movecoachlib.util.DateUtil;
import com.melvato.movecoachlib.util.FontManager;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Corresponds to the Calendar view. Lays out the RecyclerView that displays the
 * activity feed.
 */
public class CalendarFragment extends Fragment implements CalendarView, CalendarView.Actions, CalendarView.Intentions {

    @BindView(446) TextView dateTextView;
    @BindView(337) View adjustScheduleWrapper;
    @BindView(444) AwesomeButton dateForwardButton;
    @BindView(440) AwesomeButton dateBackButton;
    @BindView(373) RecyclerView recyclerView;
    @BindView(616) TextView lastActivityDateTextView;
    @BindView(537) TextView fullScheduleTextView;
    private CalendarPresenter calendarPresenter;
    private CalendarAdapter calendarAdapter;
    /**
     * Holds the last state passed to render, or the restored one; it starts as DEFAULT, so the
     * first presenter start seeds its reducer from that.
     */
    private CalendarViewState state = CalendarViewState.DEFAULT;
    private StateRenderer<CalendarViewState> calendarViewStateRenderer;

    /**
     * Relays never terminate, so clicks and scrolls keep flowing no matter what happens
     * downstream; the intention methods expose them with LATEST backpressure, which keeps only the
     * newest event when the consumer lags.
     */
    Relay<DateTime> monthBackClicks = PublishRelay.create();
    Relay<DateTime> monthForwardClicks = PublishRelay.create();
    Relay<ScrollDirections> scrollLimitEvents = PublishRelay.create();
    Relay<DateTime> scrollEvents = PublishRelay.create();

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_ppcalendar, container, false);
        ButterKnife.bind(this, root);

        // The adapter receives the scroll relays and pushes edge-reached and visible-date events
        // into them; tapping a day with no assignment shows an alert.
        calendarAdapter = new CalendarAdapter(getContext(), new WorkoutDayAdapterDelegate.Callback() {
            @Override
            public void onDateNoAssignmentClicked() {
                App.displayAlertDialog(getActivity(), getString(R.string.calendar_no_assignment), "");
            }

        }, recyclerView, scrollLimitEvents, scrollEvents);

        FontManager.setTypeface(dateTextView, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(adjustScheduleWrapper, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(fullScheduleTextView, FontManager.OPENSANS_SEMIBOLD);

        // Both buttons send the currently visible month parsed to a date, and the presenter adds
        // or subtracts the month, so neither button computes its target date itself.
        dateBackButton.setOnClickListener(v -> monthBackClicks
            .accept(DateUtil.specialParseForCalendarMonthChange(state.currentVisibleMonth)));
        dateForwardButton.setOnClickListener(v -> monthForwardClicks
            .accept(DateUtil.specialParseForCalendarMonthChange(state.currentVisibleMonth)));

        adjustScheduleWrapper.setOnClickListener(v -> {
            PPCalendarFragment.AdjustScheduleMenu adjustScheduleMenu = new PPCalendarFragment.AdjustScheduleMenu();
            adjustScheduleMenu.show(getChildFragmentManager(), "AdjustScheduleMenu");
        });

        fullScheduleTextView.setOnClickListener(v -> {
            String fullScheduleUrl = String.format(RuncoachAPI.getFullScheduleUrl(), SharedPrefs.getUser().userId);
            PPWebViewActivity.startActivity(getActivity(), fullScheduleUrl,
                getString(R.string.calendar_full_schedule));
        });

        calendarViewStateRenderer = new CalendarRenderer(
            this, Schedulers.io(), AndroidSchedulers.mainThread());
        calendarPresenter = new CalendarPresenter(this, this);

        return root;
    }

    @Override public void onStart() {
        super.onStart();

        // The renderer must subscribe before the presenter starts, because its relay is a
        // PublishRelay and the presenter's scan emits the seed state at once; with the order
        // reversed, that first state would be lost.
        calendarViewStateRenderer.start();
        calendarPresenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        state.dehydrate();

        outState.putParcelable("state", state);
        // The scroll position is stored separately under "scroll", and onViewStateRestored reduces
        // it on top of the restored state as a centring change; a null first visible date stores
        // nothing.
        DateTime scrollPosition = calendarAdapter.getFirstVisibleDate();

        if (scrollPosition != null) {
            outState.putSerializable("scroll", scrollPosition);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The bundle is null on first creation, which leaves the DEFAULT state in place; a missing
        // "state" parcel also keeps the current state.
        if (savedInstanceState != null) {
            CalendarViewState state = savedInstanceState.getParcelable("state");

            if (state != null) {
                this.state = state;
            }

            DateTime scrollPosition = (DateTime) savedInstanceState.getSerializable("scroll");

            if (scrollPosition != null) {
                this.state = this.state.reduce(new CalendarViewStateChange.DateCenteredChange(scrollPosition));
            }
        }
    }

    /**
     * The presenter is stopped before the renderer, and then the first visible date is reduced
     * into the state, so the next onStart, whose presenter seeds from getState, begins centred
     * where the user left off.
     */
    @Override public void onStop() {
        calendarPresenter.stop();
        calendarViewStateRenderer.stop();

        DateTime scrollPosition = calendarAdapter.getFirstVisibleDate();

        if (scrollPosition != null) {
            this.state = this.state.reduce(new CalendarViewStateChange.DateCenteredChange(scrollPosition));
        }

        super.onStop();
    }

    @Override
    public CalendarViewState getState() {
        return state;
    }

    /**
     * Called by the presenter for each reduced state; storing it here is what lets getState, the
     * month buttons and onSaveInstanceState see the latest state.
     */
    @Override
    public void render(CalendarViewState state) {
        this.state = state;
        calendarViewStateRenderer.render(state);
    }

    @Override
    public Flowable<DateTime> viewOneMonthBackRequest() {
        return monthBackClicks.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public Flowable<DateTime> viewOneMonthAheadRequest() {
        return monthForwardClicks.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public Flowable<ScrollDirections> viewMoreDataRequest() {
        return scrollLimitEvents.toFlowable(BackpressureStrategy.LATEST);
    }

    @Override
    public Flowable<DateTime> scrollRequest() {
        return scrollEvents.toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * Receives from the renderer, on the main thread, a list already paired with its DiffUtil
     * result; that result is null on the first emission.
     */
    @Override
    public void showData(RecyclerViewBinding<List<CalendarItem>> data) {
        calendarAdapter.setItems(data);
    }

    @Override
    public void showCurrentDate(String currentDateText) {
        dateTextView.setText(currentDateText);
    }

    @Override
    public void showLastActiveDate(String dateText) {
        lastActivityDateTextView.setText(dateText);
    }

    /**
     * Invoked by the renderer only for states whose shouldDateBeCentered flag is set, and once per
     * distinct date.
     */
    @Override
    public void centerDate(DateTime date) {
        calendarAdapter.scrollToDate(date);
    }

}
