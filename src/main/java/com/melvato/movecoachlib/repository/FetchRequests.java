/*
 * Starts the requests call on an IO thread and routes the parsed list both into the shared
 * RequestsRepository and into an AsyncSubject handed back to the caller. execute() makes the same
 * call for callers who only watch the repository; the subject still receives the result even
 * though nobody holds it.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

/**
 * Fetches the user's pending follow and challenge requests into RequestsRepository.
 */
public class FetchRequests {

    private final RequestsRepository requestsRepository = RequestsRepository.getInstance();

    /** Starts the fetch; its result reaches RequestsRepository. */
    public void execute() {
        executeWithObservable();
    }

    /** Starts the fetch at once; the Observable gives its result. */
    public Observable<List<Request>> executeWithObservable() {
        final AsyncSubject<List<Request>> async = AsyncSubject.create();
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        api.getRequests()
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    JsonObject data = SafeJsonObject.getJsonObject(response.body(), "response");
                    // A body lacking "requests" counts as a failure; an empty array passes and
                    // replaces the stored list with an empty one.
                    if (!response.isSuccessful() || data == null || !data.has("requests")) {
                        async.onError(new Throwable("Failed to fetch requests"));
                        return;
                    }
                    List<Request> requests = new Gson().fromJson(data.get("requests"), new TypeToken<ArrayList<Request>>() {}.getType());
                    // Skipped on failure, so repository observers keep the last list fetched.
                    requestsRepository.put(requests);
                    async.onNext(requests);
                    async.onCompleted();
                }, async::onError);
        return async;
    }
}
