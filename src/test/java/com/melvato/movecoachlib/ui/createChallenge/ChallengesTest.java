/*
 * Exercises challenges end to end against the server store. @Before registers two users, and only
 * the first is signed in. Challenges are made either through the screens
 * (SelectChallengeTypeActivity, then InviteFriendsActivity) or through the RuncoachApiV2 Retrofit
 * interface. Those API calls act as the user whose token was last set on RuncoachRestAdapter, so
 * tests that act as the second user must set the first user's token again before opening screens.
 * challengePage opens the challenge tab. The checks cover the order of the list's sections,
 * inviting, joining, the Requests screen emptying, and notifications to the creator, including
 * their viewed mark.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.ui.notifications.PPNotificationsActivity;
import com.melvato.movecoachlib.ui.notifications.PPRequestsActivity;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ChallengesTest extends ServerTest {

    private String annToken;
    private Store.User ann;
    private Store.User bob;
    private String bobToken;

    @Before
    public void twoFriends() {
        // The signed-in user's token is kept so that tests can switch back to it after acting as
        // the second user, who is only registered.
        annToken = signIn("Ann", "Runner");
        ann = server.store.user(annToken);
        bobToken = server.store.register("bob@example.com", "secret1", "Bob", "Fast");
        bob = server.store.user(bobToken);
    }

    /**
     * Taps the challenge menu entry, then waits until the list text contains "Company|" before
     * handing the list back.
     */
    private static RecyclerView challengePage(PPMainActivity activity) {
        activity.findViewById(R.id.menubar_challenge).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> texts(list).contains("Company|"));
        return list;
    }


    @Test
    public void challengeCreatedThroughTheStepsIsListedAndAnInvitedFriendIsPending() {
        ActivityController<PPMainActivity> controller = Robolectric.buildActivity(PPMainActivity.class).setup();
        PPMainActivity main = controller.get();
        RecyclerView page = challengePage(main);
        waitFor(() -> main.findViewById(R.id.create_challenge_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.create_challenge_text).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();

        SelectChallengeTypeActivity create = Robolectric.buildActivity(SelectChallengeTypeActivity.class, started).setup().get();
        RadioGroup types = create.findViewById(R.id.goal_option_list);
        // RadioGroup.check takes a view id, not a position, so check(1) selects the child whose id
        // is 1 once both options are present.
        waitFor(() -> types.getChildCount() == 2);
        types.check(1);
        ((EditText) create.findViewById(R.id.name_edit_text)).setText("Spring 50");
        ((EditText) create.findViewById(R.id.set_goal_edittext)).setText("50");
        create.findViewById(R.id.create_button).performClick();
        // Once the create screen is finishing, the test takes the first challenge in the store as
        // the one just made.
        waitFor(create::isFinishing);
        Store.Challenge challenge = server.store.challenges.values().iterator().next();
        assertEquals("Spring 50", challenge.name);

        // The workout is added after the challenge exists; the pause and resume come before the
        // row is opened, and the standing must then show 3 mi.
        server.store.addWorkout(ann, LocalDate.now(), "41", 1800, 3, "", 4);
        controller.pause().resume();
        row(page, "Spring 50|").performClick();
        // invite_container may not exist until the challenge detail is shown, so the null check
        // comes before the visibility check.
        waitFor(() -> main.findViewById(R.id.invite_container) != null && main.findViewById(R.id.invite_container).getVisibility() == View.VISIBLE
                && texts(main.findViewById(R.id.list)).contains("1. Ann Runner: 3 mi|"));
        // The third user is registered after the challenge was made and must still appear in the
        // invite list.
        Store.User greta = server.store.user(server.store.register("greta@example.com", "secret1", "Greta", "Lind"));
        main.findViewById(R.id.invite_container).performClick();

        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout people = invite.findViewById(R.id.list);
        EditText search = invite.findViewById(R.id.search);
        waitFor(() -> texts(people).equals("Bob Fast|Greta Lind|"));
        // Filtering matches regardless of case: "fast" leaves only Bob Fast and "lind" only Greta
        // Lind. Each remaining row is tapped to check it.
        search.setText("fast");
        invite.findViewById(R.id.filter_button).performClick();
        waitFor(() -> texts(people).equals("Bob Fast|"));
        people.getChildAt(0).performClick();
        search.setText("lind");
        invite.findViewById(R.id.filter_button).performClick();
        waitFor(() -> texts(people).equals("Greta Lind|"));
        people.getChildAt(0).performClick();
        search.setText("");
        invite.findViewById(R.id.filter_button).performClick();
        // With the search cleared, both people are listed and both boxes are still checked, so
        // choices survive a change of filter.
        waitFor(() -> texts(people).equals("Bob Fast|Greta Lind|")
                && ((CheckBox) people.getChildAt(0)).isChecked() && ((CheckBox) people.getChildAt(1)).isChecked());
        invite.findViewById(R.id.next_button).performClick();
        // Next must record both invitees as "pending" in the challenge's participants map on the
        // server.
        waitFor(() -> "pending".equals(challenge.participants.get(bob.id)) && "pending".equals(challenge.participants.get(greta.id)));
    }

    /**
     * Uploads a challenge that starts fromDay days and ends toDay days from today, as the current
     * token's user; for example, -10 and -3 give one that ended three days ago. It returns null if
     * the upload throws a RuntimeException. Otherwise it returns the last key in the store's
     * challenges map, which is the new id only if that map keeps insertion order.
     */
    private String create(RuncoachApiV2 api, String type, String name, int fromDay, int toDay) {
        JsonObject spec = new JsonObject();
        spec.addProperty("type", type);
        spec.addProperty("name", name);
        spec.addProperty("startDate", LocalDate.now().plusDays(fromDay).toString());
        spec.addProperty("endDate", LocalDate.now().plusDays(toDay).toString());
        try {
            api.uploadChallenge(spec).toBlocking().first();
        } catch (RuntimeException refused) {
            return null;
        }
        return server.store.challenges.keySet().stream().reduce((a, b) -> b).get();
    }

    @Test
    public void challengesAreListedBySectionAndAGoalChallengeWantsItsGoal() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        create(api, "distance", "Later", 1, 7);
        create(api, "distance", "Earlier", -10, -3);
        create(api, "distance", "Now", 0, 3);
        // A "goal" challenge sent with no goal is refused, so create returns null.
        assertEquals(null, create(api, "goal", "No goal", 0, 3));
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(bobToken);
        // Acting as the second user, a challenge is made and the first user is invited to it, so
        // it appears in the first user's Pending section.
        api.inviteUsers(create(api, "distance", "Bob's", 0, 6), ann.id).toBlocking().first();
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(annToken);

        PPMainActivity main = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        RecyclerView page = challengePage(main);
        waitFor(() -> texts(page).contains("Earlier|"));
        String shown = texts(page);
        // The sections must come in this order: the running "Now" first, then Pending holding
        // Bob's, Unstarted holding Later, and Completed holding Earlier. The whole list text is
        // the failure message.
        assertTrue(shown, shown.indexOf("Now|") < shown.indexOf("Pending|") && shown.indexOf("Pending|") < shown.indexOf("Bob's|")
                && shown.indexOf("Bob's|") < shown.indexOf("Unstarted|") && shown.indexOf("Unstarted|") < shown.indexOf("Later|")
                && shown.indexOf("Later|") < shown.indexOf("Completed|") && shown.indexOf("Completed|") < shown.indexOf("Earlier|"));
    }

    @Test
    public void joiningAnInvitationMovesTheChallengeToActiveAndTheDashboardShowsTheStanding() {
        // As the second user, the test makes a week-long challenge starting today, invites the
        // first user and logs 5 mi for the creator, then switches back.
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(bobToken);
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        String id = create(api, "distance", "Week race", 0, 6);
        api.inviteUsers(id, ann.id).toBlocking().first();
        server.store.addWorkout(bob, LocalDate.now(), "41", 3000, 5, "", 4);
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(annToken);

        PPRequestsActivity requests = Robolectric.buildActivity(PPRequestsActivity.class).setup().get();
        RecyclerView invitations = requests.findViewById(R.id.requests_recycler);
        waitFor(() -> invitations.getChildCount() == 1);
        invitations.getChildAt(0).performClick();
        // Tapping the only invitation starts PPMainActivity, which the test builds from the
        // started intent.
        PPMainActivity main = Robolectric.buildActivity(PPMainActivity.class, shadowOf(requests).getNextStartedActivity()).setup().get();
        waitFor(() -> main.findViewById(R.id.join_button) != null && main.findViewById(R.id.join_button).getVisibility() == View.VISIBLE);
        assertTrue(texts(main.findViewById(R.id.list)).contains("Ann Runner (invited)|"));

        main.findViewById(R.id.join_button).performClick();
        // Joining sets the first user to "joined" on the server, and the standings then rank the
        // creator's 5 mi above the new member's 0 mi.
        waitFor(() -> "joined".equals(server.store.challenges.get(id).participants.get(ann.id))
                && texts(main.findViewById(R.id.list)).equals("1. Bob Fast: 5 mi|2. Ann Runner: 0 mi|"));

        // Back leads to the challenge list, which must show the joined challenge and no Pending
        // section.
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> main.findViewById(R.id.recycler_view) != null && texts(main.findViewById(R.id.recycler_view)).contains("Week race|"));
        assertTrue(!texts(main.findViewById(R.id.recycler_view)).contains("Pending|"));

        // answered, the invitation is gone from Requests opened again
        waitFor(() -> RequestsRepository.getInstance().get().toBlocking().first().isEmpty());
        PPRequestsActivity reopened = Robolectric.buildActivity(PPRequestsActivity.class).setup().get();
        waitFor(() -> reopened.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        // Bob, who made it, is told; the notification opens the challenge, and viewed, it is not new again
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(bobToken);
        PPNotificationsActivity notifications = Robolectric.buildActivity(PPNotificationsActivity.class).setup().get();
        // Notifications are read as the creator; a new one shows its icon VISIBLE.
        View joined = row(notifications.findViewById(R.id.notifications_recycler), "Ann Runner joined Week race.");
        assertEquals(View.VISIBLE, joined.findViewById(R.id.notification_icon).getVisibility());
        joined.performClick();
        assertEquals(id, shadowOf(notifications).getNextStartedActivity().getStringExtra("EXTRA_CHALLENGE_ID"));
        // Opening the notification must mark it viewed on the server. get(0) takes the first
        // notification as the join notice, and a fresh screen then shows its icon INVISIBLE.
        waitFor(() -> new NotificationsRepository().get().toBlocking().first().notificationList.get(0).viewed);
        PPNotificationsActivity again = Robolectric.buildActivity(PPNotificationsActivity.class).setup().get();
        View seen = row(again.findViewById(R.id.notifications_recycler), "Ann Runner joined Week race.");
        assertEquals(View.INVISIBLE, seen.findViewById(R.id.notification_icon).getVisibility());
    }
}
