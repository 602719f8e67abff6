/*
 * Shows every office result, with no five-row cap, under a header that takes its title from the
 * company header. It fetches the same company leaderboard data on every resume and rebuilds the
 * list on the main thread. It passes the office results to the adapter through its team-results
 * setters, so the adapter's team toggle switches these rows to points. That toggle is saved with
 * the instance state and reapplied after each rebuild.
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
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamSeeAllResultsHeader;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesCompanySeeAllOfficeResultsFragment extends Fragment {
    private static final String TAG = PPChallengesCompanySeeAllOfficeResultsFragment.class.getSimpleName();
    /**
     * Cleared in onPause so a pending fetch stops when the fragment leaves the foreground.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();
    private FetchCompanyLeaderboardData fetchCompanyLeaderboardData = new FetchCompanyLeaderboardData();

    /**
     * Given to the adapter at creation, then cleared and refilled in place by handleCompanyData.
     */
    private List<Object> list = new ArrayList<>();

    private RecyclerView recyclerView;
    private ChallengesRecyclerAdapter adapter;

    /**
     * Holds the adapter's team toggle, because office rows are loaded into the adapter's team
     * slots.
     */
    private static final String KEY_TEAM_POINTS = "KEY_TEAM_POINTS";
    private boolean showTeamPoints = false;

    public PPChallengesCompanySeeAllOfficeResultsFragment() {}

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges_list, container, false);

        if (savedInstanceState != null) {
            showTeamPoints = savedInstanceState.getBoolean(KEY_TEAM_POINTS);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Uses the parent fragment's child fragment manager, so this fragment must be nested in
        // another fragment.
        adapter = new ChallengesRecyclerAdapter(list, getActivity(), getParentFragment().getChildFragmentManager());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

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

        // Without an adapter, nothing is saved and the flag returns false on restore.
        if (adapter != null) {
            showTeamPoints = adapter.teamResultsPointsEnabled;
            outState.putBoolean(KEY_TEAM_POINTS, showTeamPoints);
        }
    }

    @Override
    public void onPause() {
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
                                // Failures are shown through App.displayResponseError.
                                App.displayResponseError(getActivity(), null);
                            }
                        }, Actions.empty())
        );
    }

    /**
     * Example: 4 office results give a header, 4 rows and 3 breaks, which is 8 entries after the
     * trailing break is removed. With no office results, the removal takes the header and leaves
     * the list empty.
     */
    private void handleCompanyData(PPCompanyLeaderboardData companyLeaderboardData) {
        list.clear();
        adapter.setNormalized(companyLeaderboardData.normalized);
        adapter.setNormalizedMilesActive(companyLeaderboardData.normalizedMilesActive);

        adapter.setShowPoints(companyLeaderboardData.showPoints);
        OfficeOrTeamSeeAllResultsHeader officeResultsHeader = new OfficeOrTeamSeeAllResultsHeader();
        officeResultsHeader.title = companyLeaderboardData.challengesCompanyHeader.title;
        list.add(officeResultsHeader);

        for (int i = 0; i < companyLeaderboardData.officeResults.size(); i++) {
            list.add(companyLeaderboardData.officeResults.get(i));
            list.add(new LightLineBreak());
        }

        list.remove(list.size() - 1);

        // Office data goes into the team setters, so toggleTeamResults and
        // teamResultsPointsEnabled act on these rows.
        adapter.setTeamResults(companyLeaderboardData.officeResults);
        adapter.setTeamPointsResults(companyLeaderboardData.officePointsResults);

        // The list is notified before the toggle so the index passed below matches the rebuilt
        // list.
        adapter.notifyDataSetChanged();

        // The header is at 0, so the first office row is at index 1.
        if (showTeamPoints && !companyLeaderboardData.officeResults.isEmpty()) {
            adapter.toggleTeamResults(true, list.indexOf(companyLeaderboardData.officeResults.get(0)));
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
