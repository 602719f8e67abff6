/*
 * Builds and posts the app's notifications: a local daily reminder that shows a count of pending
 * items, and notifications driven by remote push messages whose data carries JSON strings. Both
 * paths attach a content PendingIntent that opens PPMainActivity and a delete PendingIntent that
 * reaches NotificationDismissedReceiver. Both use the notification id as the request code, so the
 * receiver can find and cancel the content intent. generateNotification registers the "default"
 * channel before building, and getRecordIdFromIntent reads the forwarded payload back out of an
 * opened intent.
 */
package com.melvato.movecoachlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.StringUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * Intent extra keys and JSON keys for the push payload. NotificationDismissedReceiver reads
     * the id from INTENT_PUSH_ID_KEY.
     */
    public static final String INTENT_PUSH_ID_KEY = "ID";
    public static final String INTENT_PUSH_TYPE_KEY = "type";
    public static final String INTENT_PUSH_DATA_EXTRA_KEY = "custom";
    public static final String INTENT_PUSH_MESSAGE_EXTRA_KEY = "message";
    public static final String INTENT_PUSH_BODY_KEY = "body";
    public static final String INTENT_PUSH_RECORD_KEY = "record";

    /**
     * Notification kinds with numeric ids. DAILY_REMINDER's id serves as the daily reminder's
     * notification id and PendingIntent request code.
     */
    public enum Type {
        DAILY_REMINDER(321),    //Daily
        NEW_FITNESS_LEVEL(1),
        FOLLOW_REQUEST(2),
        MILESTONE(3),
        INACTIVITY(4),
        HI5(5),
        PENDING_NOTIFICATIONS(6),
        JOIN_CHALLENGE(7),
        CHALLENGE_COMPLETED(8);

        Type(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        private int mId;

        /**
         * Linear scan over values(). Returns null for an id that no constant has, such as 0 or 9.
         */
        public static Type getFromId(int pId) {
            for (Type t : Type.values()) {
                if (t.getId() == pId) {
                    return t;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name() + " and ID: " + mId;
        }
    }

    /**
     * CONSTANTS
     */
    public static final String ACTION_PUSH_NOTIFICATION = "ACTION_PUSH_NOTIFICATION";

    /**
     * Shows a notification for the daily pending notifications
     */
    public static void showDailyNotification(Context c, int pPendingNotifications) {
        // For example, with 3 pending items the text reads "You have 3 pending <app_type>
        // notifications.", where app_type is taken from resources.
        String message = "You have " + pPendingNotifications + " pending " + c.getResources().getString(R.string.app_type) + " notifications.";
        int id = Type.DAILY_REMINDER.getId();

        Intent openMain = new Intent(c, PPMainActivity.class);
        openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //to make it reuse the same activity
        openMain.setAction(ACTION_PUSH_NOTIFICATION);
        openMain.putExtra(INTENT_PUSH_ID_KEY, id);
        // The content and delete intents share request code id but target different components, so
        // they are separate PendingIntents. The receiver rebuilds the content one to cancel it on
        // dismissal.
        PendingIntent dailyReminderContentIntent = PendingIntent.getActivity(c,
                id,
                openMain,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Intent openDeleteIntent = new Intent(c, NotificationDismissedReceiver.class);
        openDeleteIntent.setAction(ACTION_PUSH_NOTIFICATION);
        openDeleteIntent.putExtra(INTENT_PUSH_ID_KEY, id);
        PendingIntent dailyReminderDeleteIntent = PendingIntent.getBroadcast(c,
                id,
                openDeleteIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = generateNotification(c, message, dailyReminderContentIntent, dailyReminderDeleteIntent);
        // Assigning flags replaces whatever the builder set and leaves only FLAG_AUTO_CANCEL, so
        // the notification is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Posting under a fixed id replaces any earlier daily reminder instead of stacking.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Shows a notification built from the data of a remote push message.
     */
    public static void showNotification(Context c, RemoteMessage pRemoteMessage) {
        // Both the id and the body must parse; a malformed or missing payload drops the message
        // without posting anything.
        int id = getIdFromRemoteMessage(pRemoteMessage);
        if (id == -1) {
            return;
        }

        String message = getBodyFromRemoteMessage(pRemoteMessage);
        if (message == null || message.isEmpty()) {
            return;
        }

        Intent openMain = new Intent(c, PPMainActivity.class);
        openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //to make it reuse the same activity
        openMain.setAction(ACTION_PUSH_NOTIFICATION);
        openMain.putExtra(INTENT_PUSH_ID_KEY, id);
        // The raw custom JSON string is forwarded in the extra that getRecordIdFromIntent parses.
        openMain.putExtra(INTENT_PUSH_DATA_EXTRA_KEY, pRemoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
        PendingIntent contentIntent = PendingIntent.getActivity(c,
                id,
                openMain,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentDeleted = new Intent(c, NotificationDismissedReceiver.class);
        intentDeleted.setAction(ACTION_PUSH_NOTIFICATION);
        intentDeleted.putExtra(INTENT_PUSH_ID_KEY, id);
        intentDeleted.putExtra(INTENT_PUSH_DATA_EXTRA_KEY, pRemoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
        PendingIntent deleteIntent = PendingIntent.getBroadcast(c,
                id,
                intentDeleted,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = generateNotification(c, message, contentIntent, deleteIntent);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // The notification id equals the payload's type.ID, so a newer push carrying the same id
        // replaces the one shown.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Expects the custom value to be a JSON string such as {"type":{"ID":4}} and returns 4 for it.
     * A missing value or bad JSON maps to -1.
     */
    private static int getIdFromRemoteMessage(RemoteMessage pRemoteMessage) {
        try {
            JSONObject customData = new JSONObject(pRemoteMessage.getData().get(INTENT_PUSH_DATA_EXTRA_KEY));
            JSONObject typeData = customData.getJSONObject("type");
            return typeData.getInt("ID");
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * Parses the message value as JSON and returns its body string. Returns null when the value is
     * missing, cannot be parsed or has no body.
     */
    private static String getBodyFromRemoteMessage(RemoteMessage pRemoteMessage) {
        try {
            JSONObject messageData = new JSONObject(pRemoteMessage.getData().get(INTENT_PUSH_MESSAGE_EXTRA_KEY));
            return messageData.getString(INTENT_PUSH_BODY_KEY);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    //{"custom":"{\"type\":{\"ID\":4},\"record\":{\"ID\":\"1705805\"}}"}
    public static String getRecordIdFromIntent(Intent pIntent) {
        if (pIntent.getExtras() != null) {
            try {
                JSONObject customData = new JSONObject(pIntent.getExtras().getString(INTENT_PUSH_DATA_EXTRA_KEY));
                JSONObject recordData = customData.getJSONObject(INTENT_PUSH_RECORD_KEY);
                return recordData.getString("ID");
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
        return null;
    }

    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel whose id already exists does not add a second one, so repeated calls
        // keep a single "default" channel.
        NotificationChannel notificationChannel = new NotificationChannel("default", "Default", importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Registers the channel first, then builds a big-text notification whose small icon is chosen
     * from three drawables by the two App variant checks.
     */
    private static Notification generateNotification(Context c, String message, PendingIntent contentIntent, PendingIntent deleteIntent) {
        createNotificationChannel(c);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(c)
                .setSmallIcon(App.isRuncoach() ?
                        (App.isRunnersWorld() ? R.drawable.rw_push_notif_icon : R.drawable.push_notification_icon_runcoach) :
                        R.drawable.push_notification_icon)
                .setColor(c.getResources().getColor(R.color.push_notification_icon_bg_color))
                .setContentTitle(StringUtil.capitalizeFirstLetter(c.getString(R.string.app_name)))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setChannelId("default")
                .build();
    }
}
