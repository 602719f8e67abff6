/*
 * Tests the Today page of the main activity on a fixed Tuesday. signInOnTuesday pins the Joda
 * clock and the store's day to the same date before signing in. realTime puts the system clock
 * back after each test, so later tests do not run on a fixed time. The tests cover the day's
 * assignment, the milestone, challenge and points rows, a completed workout, a user with no goal,
 * and the offline view with retry.
 */
package com.melvato.movecoachlib.ui.today;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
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
        // Noon on the same date as TUESDAY, so the app's Joda clock and the store's LocalDate
        // agree.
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
        // Ann is given a goal race eight weeks out, so she has a schedule to follow.
        ann.goalName = "City 10K";
        ann.goalMiles = 6.2;
        ann.goalDate = TUESDAY.plusWeeks(8);
        // Syncs before the activity is built and waits until Tuesday holds a scheduled workout, so
        // the page reads a stored assignment.
        DataManager.getInstance().syncForLogin();
        waitFor(() -> !new ScheduledWorkoutRepository().getAllScheduledWorkoutsBetweenDates(
                new DateTime(2030, 4, 2, 0, 0), new DateTime(2030, 4, 2, 23, 0)).isEmpty());

        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        View row = activity.findViewById(R.id.today_assignment_row);
        // The schedule's Tuesday workout is an easy run, and it offers a Start button.
        waitFor(() -> text(row, R.id.today_assignment_title).equals("Easy run"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.today_assignment_button).getVisibility());
        assertEquals("Start", text(row, R.id.today_assignment_button));
        assertEquals("Contact Coach", text(activity.findViewById(R.id.today_coach_row), R.id.today_coach_subtitle));
    }

    @Test
    public void todayShowsTheNextMilestoneTheChallengeStandingAndTheWeeksPoints() {
        Store.User ann = signInOnTuesday();
        server.store.join(ann, "office", "7", "Boston");
        // Ann's three workouts add up to 3.4 + 11.5 + 1.8 = 16.7 mi, and the one of type 45 counts
        // as well.
        server.store.addWorkout(ann, TUESDAY.minusDays(1), "41", 2400, 3.4, "", 4);
        server.store.addWorkout(ann, TUESDAY, "41", 6000, 11.5, "", 4);
        server.store.addWorkout(ann, TUESDAY, "45", 1800, 1.8, "", 4);
        Store.User bob = server.store.user(server.store.register("bob@example.com", "secret1", "Bob", "Fast"));
        server.store.join(bob, "office", "8", "Chicago");
        // Bob's 20 mi puts him above Ann in personal place, but Chicago's 20 mi trails Boston's
        // 16.7 + 5 = 21.7 mi.
        server.store.addWorkout(bob, TUESDAY, "41", 9000, 20, "", 4);
        Store.User cat = server.store.user(server.store.register("cat@example.com", "secret1", "Cat", "Slow"));
        server.store.join(cat, "office", "7", "Boston");
        server.store.addWorkout(cat, TUESDAY, "41", 3000, 5, "", 4);

        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        View milestones = activity.findViewById(R.id.today_milestone_row);
        // The next milestone is 25 miles, and 25 − 16.7 = 8.3 mi remain.
        waitFor(() -> texts(milestones).contains("8.3 mi|to 25 miles|"));
        View challenge = activity.findViewById(R.id.today_challenge_row);
        assertEquals(View.VISIBLE, challenge.getVisibility());
        // Ann is second to Bob; her office (21.7 mi) leads his (20 mi)
        assertTrue(texts(challenge), texts(challenge).endsWith("Monthly Distance Challenge|#2|Your place|#1|Boston|16.7 mi|Distance added|"));
        // 10 points a mile and 25 a workout, as the profile counts them
        assertEquals("242", text(activity.findViewById(R.id.today_activity_row), R.id.today_activity_total_points_value));
    }

    @Test
    public void completedWorkoutOfTheDayShowsNoVideo() {
        Store.User ann = signInOnTuesday();
        // Saturday is four days after Tuesday, and the clock and the store move to it together.
        LocalDate saturday = TUESDAY.plusDays(4);
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2030, 4, 6, 12, 0).getMillis());
        server.store.today = saturday;
        // With a goal, Saturday has an assignment, whose row shows the video icon until the
        // workout is done.
        ann.goalDate = TUESDAY.plusWeeks(8);
        ActivityController<PPMainActivity> controller = Robolectric.buildActivity(PPMainActivity.class).setup();
        View row = controller.get().findViewById(R.id.today_assignment_row);
        waitFor(() -> row.findViewById(R.id.youtube_icon).getVisibility() == View.VISIBLE);

        server.store.addWorkout(ann, saturday, "41", 2400, 4, "", 4);
        // Resuming reloads the page, which now finds Saturday's workout done.
        controller.pause().resume();
        waitFor(() -> text(row, R.id.today_assignment_title).equals("COMPLETED"));
        assertEquals(View.GONE, row.findViewById(R.id.youtube_icon).getVisibility());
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
        // A token the server refuses makes the first load fail.
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken("refused");
        ActivityController<PPMainActivity> controller = Robolectric.buildActivity(PPMainActivity.class).setup();
        View offline = controller.get().findViewById(R.id.today_offline_view);
        waitFor(() -> offline.getVisibility() == View.VISIBLE);

        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(App.getAPIToken());
        // With the real token back, resuming retries, and both the offline and the loading views
        // must end up hidden.
        controller.pause().resume();
        View loading = controller.get().findViewById(R.id.today_loading_view);
        waitFor(() -> offline.getVisibility() == View.GONE && loading.getVisibility() == View.GONE);
    }
}
