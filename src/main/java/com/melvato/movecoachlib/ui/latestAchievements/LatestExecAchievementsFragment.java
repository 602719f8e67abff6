/*
 * Fills the shared achievements screen with an exec's leaderboard and achievements for the id that
 * newInstance stores. It reports itself as an exec, so the header uses the exec layout and a
 * ranking longer than the shown rows ends with a see-all button.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import retrofit2.Response;
import rx.Observable;

/**
 * An exec's group: the top of its ranking, with a see-all button, and its latest achievements.
 */
public class LatestExecAchievementsFragment extends LatestAchievementsFragment {

    public static LatestExecAchievementsFragment newInstance(String id) {
        LatestExecAchievementsFragment fragment = new LatestExecAchievementsFragment();
        fragment.setArguments(arguments(id));
        return fragment;
    }

    @Override
    protected Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id) {
        return api.getExecLeaderboardData(id);
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return api.getExecAchievements(id);
    }

    @Override
    protected boolean isExec() {
        return true;
    }
}
