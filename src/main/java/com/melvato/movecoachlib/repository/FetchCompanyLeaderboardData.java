/*
 * Requests the company leaderboard from the old API and converts it with
 * FetchLeaderboardData.parse, so an answer whose status is not "success" reaches the subscriber as
 * an error instead of a value.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPCompanyLeaderboardData;

import rx.Observable;

/**
 * Fetches the company's results, points included, from the old API.
 */
public class FetchCompanyLeaderboardData {

    public Observable<PPCompanyLeaderboardData> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        return api.getCompanyLeaderboardData().map(response -> FetchLeaderboardData.parse(response, PPCompanyLeaderboardData.class));
    }
}
