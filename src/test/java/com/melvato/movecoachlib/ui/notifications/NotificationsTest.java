/*
 * Covers four ways notifications reach the user. A follow request is shown and accepted in the
 * requests screen, a high five sent through HighFiveUser becomes a notification in the store, a
 * push message is turned into a system notification by the messaging service, and
 * TimedNotificationReceiver raises the daily reminder. Each test sets up data in the server's
 * store and reads the app's side through Robolectric shadows.
 */
package com.melvato.movecoachlib.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.melvato.movecoachlib.PushNotification;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.TimedNotificationReceiver;
import com.melvato.movecoachlib.repository.HighFiveUser;
import com.melvato.movecoachlib.repository.PPFirebaseMessagingService;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ServerTest {

    /**
     * Registers a user, with Other as the last name, who is not signed in, to follow Ann or to be
     * high-fived.
     */
    private Store.User other(String name) {
        return server.store.user(server.store.register(name + "@example.com", "secret1", name, "Other"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void followRequestIsShownAndAccepted() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        // Ann's profile is made private before Bob follows, so the follow arrives as a request.
        ann.showprofile = "Private";
        Store.User bob = other("Bob");
        server.store.follow(bob, ann);

        PPRequestsActivity activity = Robolectric.buildActivity(PPRequestsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.requests_recycler);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Bob Other asks to follow you.", ((TextView) list.getChildAt(0).findViewById(R.id.request_text)).getText().toString());

        list.getChildAt(0).findViewById(R.id.accept_button).performClick();
        // Accepting adds Bob to Ann's followers and takes the request out of the list.
        waitFor(() -> ann.followers.containsKey(bob.id) && list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void highFiveFromAnotherUserBecomesANotification() {
        Store.User ann = other("Ann");
        // A 10 mi workout gives Ann a milestone notification at index 0, and that milestone is
        // what Bob high-fives.
        server.store.addWorkout(ann, java.time.LocalDate.now(), "41", 6000, 10, "", 4);
        signIn("Bob", "Fast");
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda
        // reads.
        boolean[] done = new boolean[1];
        new HighFiveUser().execute(ann.id, "milestone", (String) ann.notifications.get(0).get("id"), new HighFiveUser.Callback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail() {
            }
        });
        waitFor(() -> done[0]);
        // The high five is Ann's second notification, after the milestone.
        assertEquals("hi5", ann.notifications.get(1).get("type"));
        assertEquals("Bob Fast high-fived your milestone.", ann.notifications.get(1).get("message"));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheMainScreen() {
        signIn("Ann", "Runner");
        // The custom JSON carries the type ID 2 and the record ID 17, while the body text comes
        // from the message JSON.
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("custom", "{\"type\":{\"ID\":2},\"record\":{\"ID\":\"17\"}}")
                .addData("message", "{\"body\":\"Bob asks to follow you.\"}")
                .build();

        Robolectric.buildService(PPFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The notification is posted under the type ID, 2.
        Notification shown = shadowOf(notifications()).getNotification(2);
        assertEquals("Bob asks to follow you.", shadowOf(shown).getContentText().toString());
        // The tap intent opens the main activity with the push action and the type as an extra,
        // and the record id can be read back from it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PPMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(PushNotification.ACTION_PUSH_NOTIFICATION, tap.getAction());
        assertEquals(2, tap.getIntExtra(PushNotification.INTENT_PUSH_ID_KEY, -1));
        assertEquals("17", PushNotification.getRecordIdFromIntent(tap));
    }

    @Test
    public void dailyAlarmShowsTheReminderAndIsSetAgain() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        // Three follows give Ann three pending items for the reminder to count.
        for (String name : new String[] {"Bob", "Cat", "Dan"}) {
            server.store.follow(other(name), ann);
        }
        Context context = RuntimeEnvironment.getApplication();

        // Delivers the receiver's broadcast directly, as the alarm would.
        context.sendBroadcast(new Intent(context, TimedNotificationReceiver.class));

        waitFor(() -> shadowOf(notifications()).getNotification(PushNotification.Type.DAILY_REMINDER.getId()) != null);
        Notification reminder = shadowOf(notifications()).getNotification(PushNotification.Type.DAILY_REMINDER.getId());
        assertTrue(shadowOf(reminder).getContentText().toString().startsWith("You have 3 pending"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // After showing the reminder, the receiver must have scheduled the next alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
