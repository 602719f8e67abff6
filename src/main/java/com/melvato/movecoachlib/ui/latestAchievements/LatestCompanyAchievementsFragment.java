package com.melvato.movecoachlib.ui.latestAchievements;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;

import retrofit2.Response;
import rx.Observable;

/**
 * The whole company's latest achievements; the company's ranking is its own page.
 */
public class LatestCompanyAchievementsFragment extends LatestAchievementsFragment {

    @Override
    protected Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id) {
        return null;
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return api.getCompanyAchievements();
    }
}
