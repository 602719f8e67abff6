package com.melvato.movecoachlib.repository;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPLeaderboardData;
import com.melvato.movecoachlib.util.SafeJsonObject;

import retrofit2.Response;
import rx.Observable;

/**
 * Fetches the user's leaderboards from the old API.
 */
public class FetchLeaderboardData {

    public Observable<PPLeaderboardData> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        return api.getLeaderboardData().map(response -> parse(response, PPLeaderboardData.class));
    }

    /** The "response" of an old-API answer as the given type; an error when the status is not "success". */
    public static <T> T parse(Response<JsonObject> response, Class<T> type) {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null || !"success".equals(SafeJsonObject.getString(body, "status"))) {
            throw new IllegalStateException("Failed to get " + type.getSimpleName());
        }
        return new Gson().fromJson(body.get("response"), type);
    }
}
