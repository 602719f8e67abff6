/*
 * Handles the broadcast sent when a push notification is dismissed and cancels the matching
 * content PendingIntent. It rebuilds the activity intent and request code that PushNotification
 * used, then looks the intent up with FLAG_NO_CREATE.
 */
package com.melvato.movecoachlib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationDismissedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive until finish() is called, and each path below calls
        // finish() exactly once.
        final PendingResult result = goAsync();
        
        Log.i(TAG, "Notification dismissed!");

        //get the id out of the extras so we can find the pending intent
        Log.i(TAG, "checking intent extras..");
        if (intent.getExtras() != null) {
            Log.i(TAG, "trying to get intent id");
            int pushId = intent.getExtras().getInt(PushNotification.INTENT_PUSH_ID_KEY);

            // getInt returns 0 when the key is absent, so 0 means no usable id.
            if (pushId == 0) {
                Log.i(TAG, "Unable to get intent id, aborting");
                result.finish();
                return;
            }

            Intent openMain = new Intent(context, PPMainActivity.class);
            openMain.setAction(PushNotification.ACTION_PUSH_NOTIFICATION);
            openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //to make it reuse the same activity
            // The lookup matches on action, component and request code, so these must stay the
            // same as in PushNotification. Extras and flags such as CLEAR_TOP play no part in the
            // match.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    pushId,
                    openMain,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            if (contentIntent != null) {
                //tries to cancel the pending intent we create
                Log.i(TAG, "Found pending intent, cancelling it!");
                contentIntent.cancel();
            } else {
                Log.i(TAG, "Couldn't find pending intent");
            }
        }

        result.finish();
    }
}
