/*
 * Tests the calendar tab of PPMainActivity against the server's workouts on a 360x900 dp screen.
 * The @Before method signs a user in and keeps their server record; openCalendar starts the main
 * screen and taps the calendar menu entry. day and rows build and read the text that is compared.
 * One test adds a workout on the server, then checks its row, the weekly total and the month
 * forward button. The other posts a workout through the add/edit page's form URL and expects it on
 * today's row.
 */
package com.melvato.movecoachlib.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutFragment;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.DateUtil;
import com.melvato.stubserver.Store;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CalendarFragmentTest extends ServerTest {

    /** The calendar opens on the day it was first shown: today. */
    private static final LocalDate TODAY = LocalDate.now();

    private Store.User ann;

    @Before
    public void signInAnn() {
        ann = server.store.user(signIn("Ann", "Runner"));
    }

    private static String day(LocalDate date) {
        // Gives the short day name from Joda's "EEE" pattern plus the day of the month, each
        // followed by "|"; a Tuesday the 5th gives "Tue|5|" in an English locale.
        return new DateTime(date.toString()).toString("EEE") + "|" + date.getDayOfMonth() + "|";
    }

    private PPMainActivity openCalendar() {
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        activity.findViewById(R.id.menubar_calendar).performClick();
        return activity;
    }

    /** The text of the visible rows. */
    private static String rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.calendar_recycler);
        // Returns "" while the list is not yet in the layout, so the conditions built on it are
        // false rather than throwing.
        return list == null ? "" : texts(list);
    }

    @Test
    public void calendarShowsTheWorkoutsAndTheWeeksTotalAndMovesByMonth() {
        // 1800 seconds and 3.0 miles for today are expected back as "3 mi  30:00" in the row and
        // in the weekly total below.
        server.store.addWorkout(ann, TODAY, "41", 1800, 3.0, "", 4);
        PPMainActivity activity = openCalendar();
        assertEquals(activity.getString(R.string.tab_training), ((TextView) activity.findViewById(R.id.main_toolbar_title)).getText().toString());

        waitFor(() -> rows(activity).contains(day(TODAY)) && rows(activity).contains("Run  3 mi  30:00")
                && rows(activity).contains("Weekly Totals: 1 workout, 3.0 mi"));

        TextView month = activity.findViewById(R.id.date);
        waitFor(() -> month.getText().length() > 0);
        // The expected label is the current label parsed, moved one month on and formatted again,
        // so the test works whatever month the calendar opens on.
        String next = DateUtil.getFormattedDateStringForCalendar(
                DateUtil.specialParseForCalendarMonthChange(month.getText().toString()).plusMonths(1));
        activity.findViewById(R.id.date_forward).performClick();
        waitFor(() -> month.getText().toString().equals(next));
    }

    @Test
    public void workoutAddedOnTheAddEditPageShowsOnItsDay() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPAddEditWorkoutActivity.class)
                .putExtra(PPAddEditWorkoutActivity.EXTRA_STATUS, PPAddEditWorkoutActivity.STATUS_ADD)
                .putExtra(PPAddEditWorkoutActivity.EXTRA_ACTIVITY, "walk")
                .putExtra(PPAddEditWorkoutActivity.EXTRA_DATE, TODAY.toString());
        PPAddEditWorkoutActivity add = Robolectric.buildActivity(PPAddEditWorkoutActivity.class, intent).setup().get();
        WebView page = add.findViewById(R.id.webview);
        // The WebView's last loaded URL is the form's address on the server, and the test posts to
        // it directly.
        String url = shadowOf(page).getLastLoadedUrl();

        // the page's part: the user fills in the form, Save posts it, the answer calls the bridge
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // Today, 40 minutes and 2 miles of type 45 are later expected as "Walk  2 mi  40:00"
            // on today's row.
            out.write(("athleteID=" + ann.id + "&type=45&date=" + TODAY + "&minutes=40&miles=2&notes=Park&rating=4")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The server's answer must contain the bridge call App.closeWebView(); the test then makes
        // that call itself on the fragment registered as "App".
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("App.closeWebView()"));
        ((PPAddEditWorkoutFragment) shadowOf(page).getJavascriptInterface("App")).closeWebView();
        // Closing the web view must finish the activity with RESULT_OK, after which the calendar
        // is opened fresh.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        PPMainActivity activity = openCalendar();
        waitFor(() -> rows(activity).contains(day(TODAY)) && rows(activity).contains("Walk  2 mi  40:00"));
    }
}
