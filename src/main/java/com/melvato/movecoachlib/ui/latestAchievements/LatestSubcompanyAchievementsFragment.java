/*
 * Fills the shared achievements screen from the subcompany leaderboard and achievements calls.
 * These take no id, so the id argument is ignored and the screen needs no arguments.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import retrofit2.Response;
import rx.Observable;

/**
 * The user's subcompany: its athletes' ranking and latest achievements.
 */
public class LatestSubcompanyAchievementsFragment extends LatestAchievementsFragment {

    @Override
    protected Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id) {
        return api.getSubcompanyLeaderboardData();
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return api.getSubcompanyAchievements();
    }
}
