/*
 * Shows a group's ranking and milestones in one list. On each resume, the subclass supplies the
 * two API calls, which run together through Observable.zip on an io thread. On the main thread the
 * row list that ChallengesRecyclerAdapter displays is then rebuilt. A subclass returns null for a
 * call it does not make; parsed turns that into an empty JsonObject, so the zip still emits and
 * that section is left out. The id comes from the arguments built by arguments(id), and the
 * subscription lasts from onResume to onPause.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.repository.FetchLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.ExecResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * A group's latest achievements: its athletes' ranking (the top five) when the group has one,
 * then the milestones its athletes reached, each of which can be high-fived. The subclasses name
 * the group, and may show the whole ranking alone.
 */
public abstract class LatestAchievementsFragment extends Fragment {

    protected static final String ARG_ID = "id";
    private static final int SHOWN_RESULTS = 5;

    /**
     * This is the same list the adapter displays; it is cleared and refilled on each load.
     */
    private final List<Object> list = new ArrayList<>();
    private ChallengesRecyclerAdapter adapter;
    private Subscription subscription;

    /** The group's ranking of athletes, or null when it has none here. */
    protected abstract Observable<Response<JsonObject>> results(RuncoachApiV2 api, String id);

    /** The group's milestones, or null when they are not shown here. */
    protected abstract Observable<Response<JsonObject>> achievements(RuncoachApiV2 api, String id);

    /**
     * When this is true, the ranking header uses the exec layout and a ranking longer than
     * shownResults ends with a see-all button.
     */
    protected boolean isExec() {
        return false;
    }

    /** How many of the ranking's rows are shown. */
    protected int shownResults() {
        return SHOWN_RESULTS;
    }

    /**
     * A null call gives an empty JsonObject, which has neither individualResults nor achievements,
     * so both sections are skipped for it.
     */
    private static Observable<JsonObject> parsed(Observable<Response<JsonObject>> call) {
        return call == null ? Observable.just(new JsonObject()) : call.map(response -> FetchLeaderboardData.parse(response, JsonObject.class));
    }

    protected static Bundle arguments(String id) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        return args;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.challenges_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragmentManager());
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The id is null when no arguments were set; subclasses such as the subcompany one ignore
        // it.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        String id = getArguments() == null ? null : getArguments().getString(ARG_ID);
        // zip waits for one answer from each call, so the list is rebuilt once with both; an error
        // from either call is only printed, and the list and loading view stay as they were.
        subscription = Observable.zip(parsed(results(api, id)), parsed(achievements(api, id)),
                        (ranking, achieved) -> new JsonObject[] {ranking, achieved})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    getView().findViewById(R.id.loading).setVisibility(View.GONE);
                    // The list is cleared first so that a later resume replaces the rows instead
                    // of appending a second set.
                    list.clear();
                    addIndividualResults(loaded[0], id);
                    if (loaded[1].has("achievements")) {
                        list.add(new MilestonesHeader());
                        // Each milestone is followed by a separator, as the ranking's rows are.
                        List<MilestonesItem> milestones = new Gson().fromJson(loaded[1].get("achievements"), new TypeToken<List<MilestonesItem>>() {}.getType());
                        for (MilestonesItem milestone : milestones) {
                            list.add(milestone);
                            list.add(new LightLineBreak());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }, Throwable::printStackTrace);
    }

    @Override
    public void onPause() {
        // Unsubscribing keeps a late answer from being delivered after the fragment has left the
        // screen.
        subscription.unsubscribe();
        super.onPause();
    }

    /**
     * Adds a ranking's header and its first rows, a separator after each; an exec's longer
     * ranking ends with a see-all button. Nothing is added when the answer has no ranking.
     */
    private void addIndividualResults(JsonObject results, String execId) {
        if (!results.has("individualResults")) {
            return;
        }
        Gson gson = new Gson();
        List<IndividualResultsItem> byDistance = gson.fromJson(results.get("individualResults"), new TypeToken<List<IndividualResultsItem>>() {}.getType());
        List<IndividualResultsItem> byPoints = gson.fromJson(results.get("individualPointsResults"), new TypeToken<List<IndividualResultsItem>>() {}.getType());
        // The adapter gets both orderings so the header's toggle can swap distance rows for points
        // rows in place.
        adapter.setShowPoints(results.get("showPoints").getAsBoolean());
        adapter.setIndividualResults(byDistance, byPoints);
        IndividualResultsHeader header = new IndividualResultsHeader();
        header.title = results.get("title").getAsString();
        header.isExec = isExec();
        list.add(header);
        // At most shownResults rows are added. With 8 athletes and the default 5, rows 0 to 4 are
        // added, which gives 10 list entries once their separators are counted.
        for (int i = 0; i < byDistance.size() && i < shownResults(); i++) {
            list.add(byDistance.get(i));
            list.add(new LightLineBreak());
        }
        // With exactly 5 athletes no button is added, since all of them are already shown.
        if (isExec() && byDistance.size() > shownResults()) {
            ExecResultsSeeAllButton seeAll = new ExecResultsSeeAllButton();
            seeAll.execId = execId;
            list.add(seeAll);
        }
    }
}
