/*
 * Starts the notifications request on an IO thread as soon as execute is called and reports its
 * outcome through an AsyncSubject, which keeps the final value for whoever subscribes later. On
 * success the parsed data goes to the shared NotificationsRepository and a timestamp is saved
 * before the subject emits.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

/**
 * Fetches the user's notifications into NotificationsRepository.
 */
public class FetchNotifications {

    private final NotificationsRepository notificationsRepository = new NotificationsRepository();

    /**
     * The request starts at once, whether or not anyone subscribes; the Observable gives its
     * result. The server answers with all notifications whatever the timestamp.
     */
    public Observable<NotificationData> execute(String timestamp) {
        final AsyncSubject<NotificationData> async = AsyncSubject.create();
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        api.getNotifications()
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    JsonObject data = SafeJsonObject.getJsonObject(response.body(), "response");
                    // On failure the repository and the timestamp stay untouched, so the last good
                    // notifications remain visible to repository observers.
                    if (!response.isSuccessful() || data == null) {
                        async.onError(new Throwable("Failed to fetch notifications"));
                        return;
                    }
                    NotificationData notificationData = new Gson().fromJson(data, NotificationData.class);
                    // Stored before onNext, so repository observers see the new data no later than
                    // subscribers of the returned Observable.
                    notificationsRepository.put(notificationData);
                    SharedPrefs.setNotificationsSummaryTimestamp(String.valueOf(DateTime.now().getMillis() / 1000));
                    async.onNext(notificationData);
                    async.onCompleted();
                }, async::onError);
        return async;
    }
}
