package com.melvato.movecoachlib.ui.today;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.ui.calendar.CalendarViewState;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PPTodayFragmentTest extends ServerTest {

    /** A Tuesday, when the schedule has an easy run. */
    private static final LocalDate TUESDAY = LocalDate.of(2030, 4, 2);

    @After
    public void realTime() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private Store.User signInOnTuesday() {
        // The calendar page (next to this one) keeps the day it was first shown: let that be today.
        assertEquals(DateTime.now().withTimeAtStartOfDay(), CalendarViewState.DEFAULT.dateToBeCentered);
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2030, 4, 2, 12, 0).getMillis());
        server.store.today = TUESDAY;
        return server.store.user(signIn("Ann", "Runner"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void todayShowsTheAssignmentAndItsStartButton() {
        Store.User ann = signInOnTuesday();
        ann.goalName = "City 10K";
        ann.goalMiles = 6.2;
        ann.goalDate = TUESDAY.plusWeeks(8);
        DataManager.getInstance().syncForLogin();
        waitFor(() -> !new ScheduledWorkoutRepository().getAllScheduledWorkoutsBetweenDates(
                new DateTime(2030, 4, 2, 0, 0), new DateTime(2030, 4, 2, 23, 0)).isEmpty());

        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        View row = activity.findViewById(R.id.today_assignment_row);
        waitFor(() -> text(row, R.id.today_assignment_title).equals("Easy run"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.today_assignment_button).getVisibility());
        assertEquals("Start", text(row, R.id.today_assignment_button));
        assertEquals("Contact Coach", text(activity.findViewById(R.id.today_coach_row), R.id.today_coach_subtitle));
    }

    @Test
    public void userWithoutGoalIsAskedToSetOne() {
        signInOnTuesday();
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        waitFor(() -> text(activity.findViewById(R.id.today_assignment_row), R.id.today_assignment_title).equals("Set a goal"));
    }

    @Test
    public void serverErrorShowsOfflineAndRetryLoads() {
        signInOnTuesday();
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken("refused");
        ActivityController<PPMainActivity> controller = Robolectric.buildActivity(PPMainActivity.class).setup();
        View offline = controller.get().findViewById(R.id.today_offline_view);
        waitFor(() -> offline.getVisibility() == View.VISIBLE);

        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(com.melvato.movecoachlib.App.getAPIToken());
        controller.pause().resume();
        View loading = controller.get().findViewById(R.id.today_loading_view);
        waitFor(() -> offline.getVisibility() == View.GONE && loading.getVisibility() == View.GONE);
    }
}
