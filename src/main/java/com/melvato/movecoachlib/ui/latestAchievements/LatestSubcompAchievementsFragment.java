/*
 * Fills the shared achievements screen with the subcomp leaderboard and achievements for the id
 * that newInstance stores in the arguments. Both API calls receive that id, and isExec stays
 * false, so no see-all button follows the shown rows.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import retrofit2.Response;
import rx.Observable;

/**
 * A subcompetition's ranking and latest achievements.
 */
public class LatestSubcompAchievementsFragment extends LatestAchievementsFragment {

    public static LatestSubcompAchievementsFragment newInstance(String id) {
        LatestSubcompAchievementsFragment fragment = new LatestSubcompAchievementsFragment();
        fragment.setArguments(arguments(id));
        return fragment;
    }

    @Override
    protected Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id) {
        return api.getSubcompLeaderboardData(id);
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return api.getSubcompAchievements(id);
    }
}
