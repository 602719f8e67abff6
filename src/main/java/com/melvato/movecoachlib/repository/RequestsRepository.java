package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.model.Request;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The user's pending requests as last fetched. getInstance() and new share them; get() gives the
 * current ones at once and each later update.
 */
public class RequestsRepository {

    private static final RequestsRepository instance = new RequestsRepository();
    private static final BehaviorSubject<List<Request>> requests = BehaviorSubject.create((List<Request>) new ArrayList<Request>());

    public static RequestsRepository getInstance() {
        return instance;
    }

    public Observable<List<Request>> get() {
        return requests.asObservable();
    }

    void put(List<Request> list) {
        requests.onNext(list);
    }
}
