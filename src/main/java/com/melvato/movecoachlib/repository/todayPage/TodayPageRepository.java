/*
 * Fetches the today page payload from the new API, building the API only when subscribed; an
 * unsuccessful answer, or one with no payload, is thrown inside map and reaches the subscriber as
 * an error.
 */
package com.melvato.movecoachlib.repository.todayPage;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.TodayPageData;

import rx.Observable;

/**
 * What the today page shows (GET mobile/today).
 */
public class TodayPageRepository {

    public Observable<TodayPageData> getTodayPageData() {
        return Observable.defer(() -> RuncoachRestAdapter.getInstance().getNewApiRetrofit()
                        .create(RuncoachApiV2.class).getTodayPage())
                .map(response -> {
                    if (!response.isSuccessful() || response.response == null) {
                        throw new IllegalStateException("Failed to get the today page");
                    }
                    return response.response;
                });
    }
}
