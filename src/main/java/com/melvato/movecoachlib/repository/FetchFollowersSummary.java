/*
 * Requests the follower summary for one user, checks it, then writes the two lists into their
 * repositories and records when that happened. The Observable gives a single null once both stores
 * are written, or an error when the answer is unusable.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.FollowersSummary.FollowUser;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Fetches who follows the user and whom the user follows, and stores both lists.
 */
public class FetchFollowersSummary {

    private final FollowersRepository followersRepository = new FollowersRepository();
    private final FollowingRepository followingRepository = new FollowingRepository();

    /**
     * replaceAll: forget the stored lists first, so that people who left them disappear. The
     * server answers with the whole lists whatever the timestamp.
     */
    public Observable<Void> execute(final boolean replaceAll, String userId, String timestamp) {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.getFollowerSummary(userId).map(response -> {
            JsonObject body = response.body();
            JsonObject summary = SafeJsonObject.getJsonObject(body, "response");
            // Checked before anything is deleted, so a failed request leaves the stored lists as
            // they were.
            if (!response.isSuccessful() || summary == null) {
                throw new IllegalStateException("Failed to fetch the followers summary");
            }
            if (replaceAll) {
                followersRepository.deleteEverything();
                followingRepository.deleteEverything();
            }
            // A missing array becomes an empty list, so with replaceAll a summary lacking
            // "following" leaves that store empty.
            followersRepository.storeFollowerList(toList(summary.getAsJsonArray("followers")));
            followingRepository.storeFollowingList(toList(summary.getAsJsonArray("following")));
            // Seconds since the epoch, written only after both lists are stored.
            SharedPrefs.setFollowerSummaryTimestamp(DateTime.now().getMillis() / 1000);
            return null;
        });
    }

    /**
     * Gson maps each array entry onto a FollowUser; a null array gives an empty list instead.
     */
    private static List<FollowUser> toList(JsonArray array) {
        if (array == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(array, new TypeToken<List<FollowUser>>() {}.getType());
    }
}
