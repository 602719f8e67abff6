package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.PushNotification;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Refreshes notifications and requests for a signed-in user, then shows the push message.
 */
public class PPFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");
        // With no stored user, the message is dropped and no notification is shown.
        if(SharedPrefs.getUser() == null){
            return;
        }

        FetchNotifications n = new FetchNotifications();
        FetchRequests r = new FetchRequests();

        // Refresh notifications and requests before showing the notification; failures are ignored.
        try {
            // toBlocking() holds this thread until the first item or error, so the notification
            // shows only after both refreshes.
            n.execute("0").toBlocking().first();
        } catch (Exception ignored){
        }

        try {
            r.executeWithObservable().toBlocking().first();
        } catch (Exception ignored){
        }

        sendNotification(remoteMessage);
    }

    /**
     * Create and show a notification for the received FCM message.
     *
     * @param message FCM message received.
     */
    private void sendNotification(RemoteMessage message) {
        PushNotification.showNotification(this, message);
    }
}
