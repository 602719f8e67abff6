/*
 * Drives the challenge tab of the main screen against the StubServer's store and checks the
 * leaderboards it shows. Before each test, threeAthletes gives three athletes workouts on one day
 * in two offices. Each test opens the main activity, uses challengePage to reach the challenge
 * list, taps a row and reads the list that results returns. Rankings are checked with inOrder over
 * the text from the inherited texts helper, and asynchronous loads are awaited with waitFor rather
 * than asserted at once. Points in these results come to 10 per mile plus 25 per workout.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.stubserver.Store;
import com.melvato.stubserver.StubServer;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tall screen qualifier gives the lists room to lay out many rows at once, since a
 * RecyclerView only creates views for the rows that fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class LeaderboardTest extends ServerTest {

    /**
     * Set up again before each test; Ann is the signed-in user, while Bob and Cy exist only in the
     * server's store.
     */
    private Store.User ann;
    private Store.User bob;
    private Store.User cy;

    /** Bob runs the farthest (8 mi), Cy the most often (three of 2 mi), Ann 5 mi once. */
    @Before
    public void threeAthletes() {
        ann = server.store.user(signIn("Ann", "Runner"));
        bob = server.store.user(server.store.register("bob@example.com", "secret1", "Bob", "Fast"));
        cy = server.store.user(server.store.register("cy@example.com", "secret1", "Cy", "Often"));
        server.store.join(ann, "office", "7", "North");
        server.store.join(bob, "office", "7", "North");
        server.store.join(cy, "office", "8", "South");
        // Workouts go on the store's own day when one has been fixed, otherwise on the real date,
        // so the app and the store agree on which day they fall.
        LocalDate today = server.store.today == null ? LocalDate.now() : server.store.today;
        // The duration is in seconds, then the miles: Ann runs 5 mi in 3000 s and Bob runs 8 mi in
        // 4800 s.
        server.store.addWorkout(ann, today, "41", 3000, 5, "", 4);
        server.store.addWorkout(bob, today, "41", 4800, 8, "", 4);
        // Three separate 2 mi workouts give Cy only 6 mi but three workouts, so Cy trails Bob by
        // distance yet leads by points, 135 to 105.
        for (int i = 0; i < 3; i++) {
            server.store.addWorkout(cy, today, "41", 1200, 2, "", 4);
        }
    }

    /**
     * Opens the challenge tab and waits until the Company row has loaded, so callers can look up
     * rows in the list at once.
     */
    private RecyclerView challengePage(PPMainActivity activity) {
        activity.findViewById(R.id.menubar_challenge).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> texts(list).contains("Company|"));
        return list;
    }

    /** The list of the results page that was opened. */
    private static RecyclerView results(PPMainActivity activity) {
        // The results page opens asynchronously after a tap, so this waits for its list to exist.
        // Each call looks the view up again, which lets a caller notice when a new results page
        // replaces the old one.
        waitFor(() -> activity.findViewById(R.id.challenges_recycler) != null);
        return activity.findViewById(R.id.challenges_recycler);
    }


    /**
     * True when every part occurs in text, each found at or after the index where the previous one
     * matched. The search starts at the previous match, not after it, so two equal parts in a row
     * can match the same spot. Example: in "1|North|13 mi|2|South|", the parts "North|" then "2|"
     * match at 2 and 14, giving true; in reverse, "2|" matches at 14 and "North|" then gives -1,
     * so the result is false. No parts gives true.
     */
    private static boolean inOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = text.indexOf(part, at);
            if (at < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Team totals: North has Ann's 5 mi plus Bob's 8 mi, 13 mi in all, and South has Cy's 3 × 2 =
     * 6 mi.
     */
    @Test
    public void companyResultsRankByDistanceAndThePointsToggleRanksByPoints() {
        ActivityController<PPMainActivity> controller = Robolectric.buildActivity(PPMainActivity.class).setup();
        PPMainActivity activity = controller.get();
        RecyclerView page = challengePage(activity);
        // The page text serves as the failure message, so a failed check shows what was rendered.
        // The Company row must sit between the challenge title and the office row.
        assertTrue(texts(page), inOrder(texts(page), "Monthly Distance Challenge|", "Company|", "North|"));

        row(page, "Company|").performClick();
        RecyclerView company = results(activity);
        waitFor(() -> texts(company).contains("Top Movers This Week|"));
        // North's 13 mi ranks above South's 6 mi; the movers start out by distance: Bob's 8 mi,
        // then Cy's 6, then Ann's 5.
        assertTrue(texts(company), inOrder(texts(company), "Team Results|", "1|North|13 mi|", "2|South|6 mi|",
                "Top Movers This Week|", "Bob Fast|", "8 mi", "Cy Often|", "Ann Runner|"));

        row(company, "Top Movers This Week|").findViewById(R.id.points_button).performClick();
        // Cy scores 60 + 75 = 135, Bob 80 + 25 = 105 and Ann 50 + 25 = 75, so Cy moves to the top.
        waitFor(() -> inOrder(texts(company), "Top Movers This Week|", "Cy Often|", "135 pts", "Bob Fast|", "105 pts", "Ann Runner|"));
        row(company, "Top Movers This Week|").findViewById(R.id.distance_button).performClick();
        // Toggling back to distance restores the order Bob, Cy, Ann.
        waitFor(() -> inOrder(texts(company), "Top Movers This Week|", "Bob Fast|", "Cy Often|", "Ann Runner|"));

        // offline: the spinner gives way to an error
        server.stop();
        // Pausing and resuming makes the page reload, now against a stopped server.
        controller.pause().resume();
        // The spinner is a sibling of the list, so it is found through the list's parent.
        View loading = ((View) company.getParent()).findViewById(R.id.loading);
        waitFor(() -> loading.getVisibility() == View.GONE && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void officeRankingTogglesToPointsAndExplainsThem() {
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        row(challengePage(activity), "North|").findViewById(R.id.latest_results_button).performClick();
        RecyclerView office = results(activity);
        waitFor(() -> inOrder(texts(office), "North|", "1|Bob Fast|", "2|Ann Runner|"));
        // Cy belongs to the South office, so the North ranking lists only Bob and Ann.
        assertTrue(texts(office), !texts(office).contains("Cy Often"));

        // The Place row is the header that carries the points and info buttons.
        View header = row(office, "Place|");
        header.findViewById(R.id.points_button).performClick();
        // Bob's 8 mi in one workout is 80 + 25 = 105 pts and Ann's 5 mi is 50 + 25 = 75 pts, so
        // the order stays as it was by distance.
        waitFor(() -> inOrder(texts(office), "1|Bob Fast|", "105 pts", "2|Ann Runner|", "75 pts"));

        header.findViewById(R.id.more_info_button).performClick();
        // The dialog is read straight after the click, with no wait, so it must be shown
        // synchronously.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PointsInfoDialog && dialog.isShowing());
    }

    @Test
    public void execRankingShowsItsTopFiveAndSeeAllShowsEveryone() {
        // Ann plus five new sellers put six members in the Sales team of the exec challenge.
        server.store.join(ann, "exec", "9", "Sales");
        for (String name : new String[] {"Di", "Ed", "Flo", "Gus", "Hal"}) {
            server.store.join(server.store.user(server.store.register(name + "@example.com", "secret1", name, "Seller")), "exec", "9", "Sales");
        }
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        row(challengePage(activity), "Sales|").findViewById(R.id.latest_results_button).performClick();
        RecyclerView exec = results(activity);
        waitFor(() -> texts(exec).contains("1|Ann Runner|") && texts(exec).contains("See all|"));
        // Only the top five are listed, so place 5 appears but place 6 does not.
        assertTrue(texts(exec), texts(exec).contains("5|") && !texts(exec).contains("6|"));

        row(exec, "See all|").findViewById(R.id.see_all_button).performClick();
        // See all opens a new results list, so results must return a different view. That list
        // shows all six places and has neither the See all row nor a Milestones section.
        waitFor(() -> results(activity) != exec && texts(results(activity)).contains("6|")
                && !texts(results(activity)).contains("See all|") && !texts(results(activity)).contains("Milestones|"));
    }

    @Test
    public void challengePageOfflineRetriesIntoTheLeaderboards() throws Exception {
        // The port is read before stopping, because the new server must listen at the address the
        // app already uses.
        int port = java.net.URI.create(server.eventUrl()).getPort();
        server.stop();
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        activity.findViewById(R.id.menubar_challenge).performClick();
        waitFor(() -> activity.findViewById(R.id.offline_view).getVisibility() == View.VISIBLE);

        server = new StubServer(port).start();
        // The new server is a separate instance, so Ann signs in on it before the retry.
        signIn("Ann", "Runner");
        activity.findViewById(R.id.offline_retry_button).performClick();
        waitFor(() -> activity.findViewById(R.id.offline_view).getVisibility() == View.GONE
                && texts(activity.findViewById(R.id.recycler_view)).contains("Company|"));
    }

    @Test
    public void highFivingAMilestoneRaisesItsCountAndTakingItBackLowersIt() {
        // Bob's 8 mi from setup plus 3 mi here takes him past 10 miles, which gives him the
        // milestone notification that is read next.
        server.store.addWorkout(bob, LocalDate.now(), "41", 1800, 3, "", 4);
        String milestone = (String) bob.notifications.get(0).get("id");
        // Cy has already high-fived the milestone, so the followers text starts out as Cy's short
        // name.
        server.store.highFives.put(milestone, new java.util.HashSet<>(java.util.Set.of(cy.id)));
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        row(challengePage(activity), "Company|").findViewById(R.id.latest_results_button).performClick();
        RecyclerView achievements = results(activity);
        String reached = "Bob Fast reached 10 miles|";
        assertEquals("Cy O", ((TextView) row(achievements, reached).findViewById(R.id.high_five_followers_text)).getText().toString());

        row(achievements, reached).findViewById(R.id.high_five_image).performClick();
        // Ann's tap is checked both in the store and in the row, which now reads You and 1 other
        // because of Cy.
        waitFor(() -> server.store.highFives.get(milestone).contains(ann.id)
                && "You and 1 other".equals(((TextView) row(achievements, reached).findViewById(R.id.high_five_followers_text)).getText().toString()));

        row(achievements, reached).findViewById(R.id.high_five_followers_text).performClick();
        // Robolectric records started activities instead of running them, so the test builds
        // HighFivesActivity from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HighFivesActivity.class.getName(), started.getComponent().getClassName());
        HighFivesActivity fivers = Robolectric.buildActivity(HighFivesActivity.class, started).setup().get();
        String listed = texts(fivers.findViewById(R.id.list));
        // Ann is listed first, and Cy shows a Follow button since Ann does not follow him yet.
        assertTrue(listed, listed.startsWith("Ann Runner|") && listed.contains("Cy Often|Follow|"));
        row(fivers.findViewById(R.id.list), "Cy Often|").findViewById(R.id.follow_button).performClick();
        waitFor(() -> cy.followers.containsKey(ann.id) && texts(fivers.findViewById(R.id.list)).contains("Cy Often|Unfollow|"));

        // A second tap takes Ann's high five back, leaving only Cy's in the store and the text
        // back at Cy O.
        row(achievements, reached).findViewById(R.id.high_five_image).performClick();
        waitFor(() -> server.store.highFives.get(milestone).equals(java.util.Set.of(cy.id))
                && "Cy O".equals(((TextView) row(achievements, reached).findViewById(R.id.high_five_followers_text)).getText().toString()));
    }
}
