/*
 * Builds one flat list of mixed row objects for a company leaderboard page and hands it to a
 * ChallengesRecyclerAdapter. On every resume it fetches company leaderboard data on an IO thread.
 * On the main thread it rebuilds the list in a fixed order: the company header, then team results
 * when present, office results, top movers, milestones and overall stats. The adapter also
 * receives the full plain and points versions of each ranking. Whether each section was switched
 * to points is read back from the adapter when state is saved, and it is reapplied after the next
 * rebuild.
 */
package com.melvato.movecoachlib.ui.leaderboard.company;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPCompanyLeaderboardData;
import com.melvato.movecoachlib.repository.FetchCompanyLeaderboardData;
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.LightLineBreak;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TeamResultsSeeAllButton;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.TopMoversHeader;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesCompanyFragment extends Fragment {
    private static final String TAG = PPChallengesCompanyFragment.class.getSimpleName();
    /**
     * Cleared in onPause, which cancels a fetch still in flight.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchCompanyLeaderboardData fetchCompanyLeaderboardData = new FetchCompanyLeaderboardData();

    /**
     * The same list object is given to the adapter when it is created. handleCompanyData clears
     * and refills it, then calls notifyDataSetChanged instead of creating a new adapter.
     */
    private List<Object> list = new ArrayList<>();

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private static final String KEY_OFFICE_POINTS = "KEY_OFFICE_POINTS";
    private static final String KEY_TOP_MOVER_POINTS = "KEY_TOP_MOVER_POINTS";
    /**
     * These three flags are restored in onCreateView and applied at the end of handleCompanyData
     * to switch sections back to their points view.
     */
    private boolean showTeamPoints = false;
    private boolean showOfficePoints = false;
    private boolean showTopMoverPoints = false;

    public PPChallengesCompanyFragment() {}

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        // On first creation the bundle is null and all three flags stay false.
        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
            showOfficePoints = savedInstanceState.getBoolean(KEY_OFFICE_POINTS);
            showTopMoverPoints = savedInstanceState.getBoolean(KEY_TOP_MOVER_POINTS);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Uses the parent fragment's child fragment manager, so this fragment must be nested
        // inside another fragment.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Removing the item animator makes full rebuilds and toggles appear without item
        // animations.
        recyclerView.setItemAnimator(null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToCompanyData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null only if the view was never created. Then nothing is saved, and the
        // flags come back false.
        if (adapter != null) {
            showTopMoverPoints = adapter.topMoversPointsEnabled;
            showTeamPoints = adapter.teamResultsPointsEnabled;
            showOfficePoints = adapter.officeResultsPointsEnabled;

            outState.putBoolean(KEY_TOP_MOVER_POINTS, showTopMoverPoints);
            outState.putBoolean(KEY_OFFICE_POINTS, showOfficePoints);
            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
        }
    }

    @Override
    public void onPause() {
        // The subscription is cleared before super.onPause(), so no callback reaches the views
        // after this point.
        dataSubscription.clear();
        super.onPause();
    }

    private void subscribeToCompanyData() {
        loading(true);

        dataSubscription.add(
                fetchCompanyLeaderboardData.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<PPCompanyLeaderboardData>() {
                            @Override
                            public void call(PPCompanyLeaderboardData companyLeaderboardData) {
                                loading(false);
                                handleCompanyData(companyLeaderboardData);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                loading(false);
                                // Errors are reported through App.displayResponseError rather than
                                // through an inline view in this fragment.
                                App.displayResponseError(getActivity(), null);
                            }
                        }, Actions.empty())
        );
    }

    /**
     * Each ranked section shows at most five rows with a line break after each row, and then the
     * last break is removed. Example: 3 office results give the office header, r0, break, r1,
     * break, r2, break, and then the final break is dropped.
     */
    private void handleCompanyData(PPCompanyLeaderboardData companyLeaderboardData) {
        list.clear();

        // The display flags are set on the adapter before the rows are added, so binding uses the
        // new values.
        adapter.setShowPoints(companyLeaderboardData.showPoints);
        adapter.setNormalized(companyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(companyLeaderboardData.normalizedMilesActive);

        list.add(companyLeaderboardData.challengesCompanyHeader);

        // The team section appears only when teamResults is non-null and non-empty.
        if (companyLeaderboardData.teamResults != null && !companyLeaderboardData.teamResults.isEmpty()) {
            TeamResultsHeader teamResultsHeader = new TeamResultsHeader();
            teamResultsHeader.title = "Team Results";
            teamResultsHeader.isNormalized = companyLeaderboardData.normalized;

            list.add(teamResultsHeader);

            for (int i = 0; i < 5; i++) {
                if (i < companyLeaderboardData.teamResults.size()) {
                    list.add(companyLeaderboardData.teamResults.get(i));
                    list.add(new LightLineBreak());
                }
            }

            // The section has at least one row here, so this removes only the trailing line break.
            list.remove(list.size() - 1);

            if (list.contains(teamResultsHeader)) {
                list.add(new TeamResultsSeeAllButton());
            }
        }

        // The office section is always added. Its title depends on App.isSalesforce().
        OfficeResultsHeader officeResultsHeader = new OfficeResultsHeader();
        if (App.isSalesforce()) {
            officeResultsHeader.title = "Office Results";
        } else {
            officeResultsHeader.title = "Team Results";
        }
        list.add(officeResultsHeader);

        for (int i = 0; i < 5; i++) {
            if (i < companyLeaderboardData.officeResults.size()) {
                list.add(companyLeaderboardData.officeResults.get(i));
                list.add(new LightLineBreak());
            }
        }

        // When officeResults is empty, nothing follows the header, so this removes the header
        // itself. The contains check below then skips the See all button.
        list.remove(list.size() - 1);

        if (list.contains(officeResultsHeader)) {
            list.add(new OfficeResultsSeeAllButton());
        }

        // Top movers get no See all button. If topMoverItems is empty, the removal below takes
        // away this header.
        list.add(new TopMoversHeader());

        for (int i = 0; i < 5; i++) {
            if (i < companyLeaderboardData.topMoverItems.size()) {
                list.add(companyLeaderboardData.topMoverItems.get(i));
                list.add(new LightLineBreak());
            }
        }

        list.remove(list.size() - 1);

        // All milestones are listed with no five-row cap. If there are none, the removal below
        // removes this header.
        list.add(new MilestonesHeader());

        for (MilestonesItem milestonesItem: companyLeaderboardData.milestonesItems) {
            list.add(milestonesItem);
            list.add(new LightLineBreak());
        }

        list.remove(list.size() - 1);

        // Overall stats rows are added without line breaks, so nothing is removed after them.
        list.add(new OverallStatsHeader());

        for (OverallStatsItem overallStatsItem: companyLeaderboardData.overallStatsItems) {
            list.add(overallStatsItem);
        }

        // The adapter gets the full lists, including entries past the five shown, together with
        // the matching points lists used when a section is toggled.
        adapter.setOfficeResults(companyLeaderboardData.officeResults);
        adapter.setTeamResults(companyLeaderboardData.teamResults);
        adapter.setTopMovers(companyLeaderboardData.topMoverItems);

        adapter.setOfficePointsResults(companyLeaderboardData.officePointsResults);
        adapter.setTeamPointsResults(companyLeaderboardData.teamPointsResults);
        adapter.setTopMoversPoints(companyLeaderboardData.topMoverPointsItems);

        // The list is notified before the toggles below, so the positions they pass refer to the
        // rebuilt list.
        adapter.notifyDataSetChanged();

        // Each saved toggle is reapplied at the list index of its section's first row. Example:
        // the company header at 0 and the team header at 1 put the first team result at index 2.
        if (showTeamPoints && companyLeaderboardData.teamResults != null && !companyLeaderboardData.teamResults.isEmpty()) {
            adapter.toggleTeamResults(true, list.indexOf(companyLeaderboardData.teamResults.get(0)));
        }

        if (showOfficePoints && !companyLeaderboardData.officeResults.isEmpty()) {
            adapter.toggleOfficeResults(true, list.indexOf(companyLeaderboardData.officeResults.get(0)));
        }

        if (showTopMoverPoints && !companyLeaderboardData.topMoverItems.isEmpty()) {
            adapter.toggleTopMovers(true, list.indexOf(companyLeaderboardData.topMoverItems.get(0)));
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loading(boolean isLoading) {
        if (isLoading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

}
