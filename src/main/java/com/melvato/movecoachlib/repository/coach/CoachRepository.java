/*
 * Fetches the coach from the new API, with the API lookup deferred to subscription and the work
 * moved to an IO thread; an unsuccessful answer is thrown inside map and reaches the subscriber as
 * an error.
 */
package com.melvato.movecoachlib.repository.coach;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.Coach;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The user's coach (GET coach). The request runs in the background whoever subscribes.
 */
public class CoachRepository {

    public Observable<Coach> getCoach() {
        return Observable.defer(() -> RuncoachRestAdapter.getInstance().getNewApiRetrofit()
                        .create(RuncoachApiV2.class).getCoach())
                .map(response -> {
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("Failed to get the coach");
                    }
                    return response.response;
                })
                .subscribeOn(Schedulers.io());
    }
}
