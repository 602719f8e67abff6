/*
 * Reuses the exec achievements page to rank the athletes of an exec's group. newInstance builds it
 * from the exec id, achievements is overridden to return no request, and shownResults lifts the
 * limit on how many results are shown.
 */
package com.melvato.movecoachlib.ui.leaderboard.exec;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.ui.latestAchievements.LatestExecAchievementsFragment;

import retrofit2.Response;
import rx.Observable;

/**
 * Every athlete of an exec's group, ranked, with the points/distance toggle, and no milestones.
 */
public class PPChallengesExecSeeAllIndividualResultsFragment extends LatestExecAchievementsFragment {

    public static PPChallengesExecSeeAllIndividualResultsFragment newInstance(String execId) {
        PPChallengesExecSeeAllIndividualResultsFragment fragment = new PPChallengesExecSeeAllIndividualResultsFragment();
        fragment.setArguments(arguments(execId));
        return fragment;
    }

    @Override
    protected Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id) {
        return null;
    }

    @Override
    protected int shownResults() {
        // The largest int, so no count of results can reach this limit.
        return Integer.MAX_VALUE;
    }
}
