/*
 * Fills the shared achievements screen with the office leaderboard and achievements for the id
 * that newInstance stores in the arguments. Both calls take that id, and the header is the
 * non-exec one, with no see-all button.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import retrofit2.Response;
import rx.Observable;

/**
 * An office's (or team's) ranking and latest achievements.
 */
public class LatestOfficeAchievementsFragment extends LatestAchievementsFragment {

    public static LatestOfficeAchievementsFragment newInstance(String id) {
        LatestOfficeAchievementsFragment fragment = new LatestOfficeAchievementsFragment();
        fragment.setArguments(arguments(id));
        return fragment;
    }

    @Override
    protected Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id) {
        return api.getOfficeLeaderboardData(id);
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return api.getOfficeAchievements(id);
    }
}
