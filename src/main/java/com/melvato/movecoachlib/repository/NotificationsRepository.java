package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.NotificationData;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The user's notifications as last fetched. Every instance shares them; get() gives the current
 * ones at once and each later update.
 */
public class NotificationsRepository {

    private static final BehaviorSubject<NotificationData> notifications = BehaviorSubject.create(new NotificationData());

    public Observable<NotificationData> get() {
        return notifications.asObservable();
    }

    void put(NotificationData data) {
        notifications.onNext(data);
    }
}
