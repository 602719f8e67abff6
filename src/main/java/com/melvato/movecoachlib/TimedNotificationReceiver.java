/*
 * Handles a timed alarm broadcast. While a user is logged in, it schedules the next alarm, then
 * refreshes notifications and requests on a background thread. If enough unread in-app items are
 * waiting and no push notification of any known type is already pending, it posts a daily summary
 * notification. The count comes from zipping the requests and notifications repositories, and the
 * pending check probes for existing PendingIntents.
 */
package com.melvato.movecoachlib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.Log;

import java.util.List;

import rx.Observable;
import rx.functions.Func2;

public class TimedNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = TimedNotificationReceiver.class.getSimpleName();
    /**
     * Minimum combined count of allowed requests and unread notifications before a daily
     * notification is posted; for example 2 requests plus 1 unread notification reach it.
     */
    private static final int IN_APP_NOTIFICATION_THRESHOLD = 3;

    private NotificationsRepository notificationsRepository = new NotificationsRepository();
    private RequestsRepository requestsRepository = new RequestsRepository();
    private SetNotificationAlarm setNotificationAlarm = new SetNotificationAlarm();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (SharedPrefs.getUser() == null) {
            // Since there's no user logged in, there's no reason to schedule another alarm
            return;
        }

        // Rescheduling happens before any background work, so a failed fetch or count on the
        // thread below cannot stop the next alarm from being set.
        setNotificationAlarm.execute(context);

        // goAsync lets onReceive return while the thread runs; the PendingResult must be finished,
        // which the finally block does even if counting or showing throws.
        final BroadcastReceiver.PendingResult result = goAsync();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FetchNotifications fetchNotifications = new FetchNotifications();
                    FetchRequests fetchRequests = new FetchRequests();

                    try {
                        // Each refresh is awaited on this thread and its failure is only printed,
                        // so counting below still runs when one or both refreshes fail.
                        fetchNotifications.execute("0").toBlocking().first();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        fetchRequests.executeWithObservable().toBlocking().first();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    int count = getInAppNotificationCount();
                    // The pending check runs only once the threshold is met, so a daily
                    // notification is not stacked on top of an already pending push notification.
                    if(count >= IN_APP_NOTIFICATION_THRESHOLD && !notificationsAreShowing(context)) {
                        showDailyNotification(context, count);
                    }
                } finally {
                    // Keep the receiver alive until the background work is done
                    result.finish();
                }
            }
        });
        thread.start();
    }

    /**
     * Pairs the first emission of the requests and notifications repositories and blocks until
     * both have emitted; any error, including an empty stream, yields 0, which keeps the caller
     * from posting.
     */
    private int getInAppNotificationCount() {
        try {
            Observable<Integer> countObservable =
                    Observable.zip(requestsRepository.get(),
                            notificationsRepository.get(), new Func2<List<Request>, NotificationData, Integer>() {
                                @Override
                                public Integer call(List<Request> requests, NotificationData notificationData) {
                                    int requestCount = 0;
                                    // A null list or null data contributes 0 instead of failing
                                    // the zip.
                                    if(requests != null) {
                                        for(Request request : requests) {
                                            if(Request.isAllowedType(request)) {
                                                requestCount++;
                                            }
                                        }
                                    }

                                    int notificationsCount = 0;
                                    if (notificationData != null) {
                                        // For example, 4 entries with one viewed and one deleted
                                        // give 2, provided the other two are of an allowed type.
                                        for (Notification notification : notificationData.notificationList) {
                                            if (!notification.viewed && !notification.isDeleted &&
                                                    Notification.isAllowedType(notification)) {
                                                notificationsCount++;
                                            }
                                        }
                                    }

                                    int count = requestCount + notificationsCount;
                                    Log.i(TAG, "In-app notification count: " + count);

                                    return count;
                                }
                            });
            return countObservable.toBlocking().first();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns on the first PushNotification type found with a live PendingIntent under its id, so
     * one match suppresses the daily notification.
     */
    private boolean notificationsAreShowing(Context context){
        for(PushNotification.Type type: PushNotification.Type.values()){
            if(notificationIsShowing(type.getId(), context)){
                return true;
            }
        }
        return false;
    }

    public boolean notificationIsShowing(int alarmId, Context context){
        Log.i(TAG, "Checking notification id: " + alarmId);
        boolean exists;
        Intent notificationIntent = new Intent(context, PPMainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(PushNotification.ACTION_PUSH_NOTIFICATION);
        // With FLAG_NO_CREATE, getActivity returns an existing PendingIntent matching this request
        // code, target activity and action, or null, and never creates a new one.
        PendingIntent pending = PendingIntent.getActivity(context, alarmId, notificationIntent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE);
        if(pending == null){
            Log.i(TAG, "pendingIntent returned null, therefore it DID NOT exist!");
            exists = false;
        } else {
            Log.i(TAG, "pendingIntent not null, therefore it already exists!");
            exists = true;
        }
        return exists;
    }

    /**
     * Instance wrapper over the static PushNotification call, posting the summary with the given
     * count.
     */
    public void showDailyNotification(Context context, int notificationCount) {
        PushNotification.showDailyNotification(context, notificationCount);
    }
}
