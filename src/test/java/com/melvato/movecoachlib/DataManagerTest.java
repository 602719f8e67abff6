/*
 * Runs DataManager syncs against the stub server's store and checks that the results reach the
 * local repositories and SharedPrefs. Each test signs in, seeds the store and starts a sync that
 * runs in the background. It then polls with waitFor until the repositories show the expected
 * state, and only after that does it assert details. The date window of the fields bounds every
 * lookup of workouts.
 */
package com.melvato.movecoachlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvato.movecoachlib.billing.SubscriptionVerification;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.FollowersSummary.FollowUser;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FollowersRepository;
import com.melvato.movecoachlib.repository.FollowingRepository;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.repository.UserFullProfileRepository;
import com.melvato.stubserver.Store;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest extends ServerTest {

    /**
     * From three months back to one month ahead, so the window covers the workouts dated today and
     * yesterday. The bounds are fixed once for each test instance.
     */
    private final DateTime from = DateTime.now().minusMonths(3);
    private final DateTime to = DateTime.now().plusMonths(1);

    private List<CompletedWorkout> completed() {
        return new CompletedWorkoutRepository().getAllCompletedWorkoutsBetweenDates(from, to);
    }

    @Test
    public void syncForLoginFillsTheDatabaseAndPreferences() {
        String token = signIn("Ann", "Runner");
        Store.User ann = server.store.user(token);
        Store.User bob = server.store.user(server.store.register("bob@example.com", "secret1", "Bob", "Fast"));
        Store.User cat = server.store.user(server.store.register("cat@example.com", "secret1", "Cat", "Slow"));
        // Bob and Ann follow each other, so Ann's follower list shows Bob with follow state
        // "following".
        server.store.follow(bob, ann);
        server.store.follow(ann, bob);
        // Ann turns private before Cat follows her, and the test expects Cat's follow to come back
        // as a pending request and not as a follower.
        ann.showprofile = "Private";
        server.store.follow(cat, ann);
        // The 3.1 here comes back in metres, as the distance assertion checks.
        server.store.addWorkout(ann, LocalDate.now(), "41", 1800, 3.1, "Easy", 4);

        DataManager.getInstance().syncForLogin();

        // The sync fills several stores, and each can finish at its own time. The test waits until
        // all of them show data before any assertion reads them.
        waitFor(() -> completed().size() == 1 && SharedPrefs.getUserFullStatsTimestamp() > 0
                && SharedPrefs.getUserFullProfileTimestamp() > 0 && SharedPrefs.getFollowerSummaryTimestamp() > 0
                && !"0".equals(SharedPrefs.getNotificationsSummaryTimestamp())
                && !RequestsRepository.getInstance().get().toBlocking().first().isEmpty());
        List<FollowUser> followers = new FollowersRepository().rXgetAllFollowers().toBlocking().first();
        assertEquals("Bob", followers.get(0).firstName);
        assertEquals("following", followers.get(0).follow);
        assertEquals(bob.id, new FollowingRepository().getFollowingUser(bob.id).id);
        NotificationData notifications = new NotificationsRepository().get().toBlocking().first();
        assertEquals("follow", notifications.notificationList.get(0).type);
        List<Request> requests = RequestsRepository.getInstance().get().toBlocking().first();
        assertEquals(cat.id, requests.get(0).athleteId);
        assertEquals("Ann", new UserFullProfileRepository().getAsObject().firstName);
        // 3.1 miles times 1609.344 gives about 4988.97 metres, within a tolerance of 0.01.
        assertEquals(3.1 * 1609.344, completed().get(0).totalDistance(), 0.01);
        List<ScheduledWorkout> scheduled = new ScheduledWorkoutRepository().getAllScheduledWorkoutsBetweenDates(from, to);
        assertFalse(scheduled.isEmpty());
        assertTrue(scheduled.get(0).hasIntervals());
    }

    @Test
    public void workoutsAddedAndDeletedOnTheServerFollowAfterSync() {
        String token = signIn("Ann", "Runner");
        Store.User ann = server.store.user(token);
        // The id of the first workout is kept so that it can be deleted on the server before the
        // second sync.
        String first = server.store.addWorkout(ann, LocalDate.now(), "41", 1800, 3.1, "", 3);
        DataManager.getInstance().syncForLogin();
        waitFor(() -> completed().size() == 1);

        // The second sync must add one workout and remove another. Only the new workout, of type
        // "45", may remain, and the test expects its type name to be "Walk".
        server.store.addWorkout(ann, LocalDate.now().minusDays(1), "45", 2400, 2.0, "", 3);
        server.store.deleteWorkout(ann, first);
        DataManager.getInstance().syncForLogin();
        waitFor(() -> {
            List<CompletedWorkout> workouts = completed();
            return workouts.size() == 1 && workouts.get(0).workoutTypeName().equals("Walk");
        });
    }

    @Test
    public void refusedTokenTakesTheBadTokenPath() {
        signIn("Ann", "Runner");
        // After signing in, the adapter gets a token that the server refuses, so the fetch must
        // report BAD_TOKEN and not some other error.
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken("not-a-token");
        AtomicReference<FetchUserFullProfile.Error> error = new AtomicReference<>();
        // onSuccess does nothing, so a successful fetch would leave the reference null and waitFor
        // would time out.
        new FetchUserFullProfile().execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile fullProfile) {
            }

            @Override
            public void onError(FetchUserFullProfile.Error e) {
                error.set(e);
            }
        });
        waitFor(() -> error.get() != null);
        assertEquals(FetchUserFullProfile.Error.BAD_TOKEN, error.get());
    }

    @Test
    public void syncChecksTheSubscriptionAndDeliversMessages() {
        String token = signIn("Ann", "Runner");
        // The message's URL is built on the stub server's event URL.
        server.store.addCustomUrlMessage(server.store.user(token), server.eventUrl() + "plusplus/news.php?x=1", "save");
        List<SubscriptionVerification> checks = new ArrayList<>();
        List<MessagesResponse> messages = new ArrayList<>();
        DataManager.Callback callback = new DataManager.Callback() {
            @Override
            public void onNewMessage(MessagesResponse messagesResponse) {
                messages.add(messagesResponse);
            }

            @Override
            public void onSubscriptionVerification(SubscriptionVerification verification) {
                checks.add(verification);
            }
        };

        DataManager.getInstance().sync(callback);
        // Each callback must fire exactly once in the first sync. The list sizes count the calls.
        waitFor(() -> checks.size() == 1 && messages.size() == 1);
        assertTrue(checks.get(0).verified);
        assertTrue(checks.get(0).subscriptionInfo.isTrial());
        assertEquals("save", messages.get(0).customUrlMessage.details.button);

        // Once the trial is over, with nothing bought in the store, the check fails.
        server.store.today = LocalDate.now().plusDays(Store.TRIAL_DAYS + 1);
        // The check timestamp is zeroed so that the second sync checks the subscription again.
        SharedPrefs.setSubscriptionCheckTimestamp(0);
        DataManager.getInstance().sync(callback);
        waitFor(() -> checks.size() == 2);
        assertFalse(checks.get(1).verified);
        // The check reached the server and got a definite answer, so verified is false while
        // successfullyChecked stays true, and the subscription info is still present.
        assertTrue(checks.get(1).successfullyChecked);
        assertNotNull(checks.get(1).subscriptionInfo);
    }
}
