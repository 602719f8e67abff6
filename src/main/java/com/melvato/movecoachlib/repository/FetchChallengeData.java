/*
 * Requests the challenges from the new API and passes on the payload; an unsuccessful HTTP answer,
 * or one without a payload, is thrown inside map, so subscribers get onError rather than a null
 * item.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.ChallengeData;

import rx.Observable;

/**
 * Fetches the user's challenges from the new API.
 */
public class FetchChallengeData {

    public Observable<ChallengeData> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.getChallenges().map(response -> {
            if (!response.isSuccessful() || response.response == null) {
                throw new IllegalStateException("Failed to get the challenges");
            }
            return response.response;
        });
    }
}
