/*
 * Shows a vertical list of leaderboards and challenges that is reloaded every time the fragment
 * resumes. On resume it shows a loading indicator and fetches leaderboard data on an IO thread,
 * then handles the result on the main thread. When that data allows creating challenges, it starts
 * a second fetch for challenge data and shows the create-challenge row. Both fetches share one
 * CompositeSubscription that is cleared on pause, so results that arrive after pause are dropped.
 * The leaderboards and challenges lists are shared state: each handler rebuilds its own list and
 * then builds a fresh ChallengesAdapter over both, so the result handled last decides what is
 * shown.
 */
package com.melvato.movecoachlib.ui.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.PPLeaderboardData;
import com.melvato.movecoachlib.repository.FetchChallengeData;
import com.melvato.movecoachlib.repository.FetchLeaderboardData;
import com.melvato.movecoachlib.ui.createChallenge.ChallengeDashboardFragment;
import com.melvato.movecoachlib.ui.createChallenge.ChallengesAdapter;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeTypeActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPChallengesFragment extends Fragment {
    private static final String TAG = PPChallengesFragment.class.getSimpleName();

    /**
     * Container for the create-challenge row; it is shown or hidden after each leaderboard result,
     * depending on showCreateChallenges.
     */
    private View createChallengeView;
    private TextView createChallengePlusSign;
    private TextView createChallengeText;
    /**
     * Made visible by either fetch's error callback and hidden again by its own retry button.
     */
    private View offlineView;

    private FetchLeaderboardData fetchLeaderboardData = new FetchLeaderboardData();
    /**
     * Holds both the leaderboard and the challenge subscriptions, so one clear() in onPause
     * cancels whichever fetches are still running.
     */
    private CompositeSubscription challengeDataSubscription = new CompositeSubscription();
    private RecyclerView recyclerView;
    private FetchChallengeData fetchChallengeData = new FetchChallengeData();

    /**
     * Rebuilt by handleLeaderBoardData and passed, together with challenges, to every new adapter.
     */
    private ArrayList<PPLeaderboardData.Leaderboard> leaderboards = new ArrayList<>();
    /**
     * Rebuilt by handleChallengeData: active challenges first, then pending, unstarted and
     * completed groups, each group preceded by a marker entry.
     */
    private ArrayList<ChallengeData.Challenge> challenges = new ArrayList<>();
    private ChallengesAdapter challengesAdapter;
    /**
     * Copied from the latest leaderboard data and reused when the challenge handler builds its
     * adapter.
     */
    private String challengeName = "";

    public PPChallengesFragment() {}

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_challenges, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Turns off the over-scroll effect at the list edges.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(linearLayoutManager);

        createChallengeView = view.findViewById(R.id.create_challenge_container);
        createChallengePlusSign = (TextView) view.findViewById(R.id.create_challenge_plus_sign);
        createChallengeText = (TextView) view.findViewById(R.id.create_challenge_text);
        // Only the text view gets the click listener; tapping it opens the challenge-type
        // selection screen.
        createChallengeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectChallengeTypeActivity.startActivity(getContext());
            }
        });

        FontManager.setTypeface(createChallengePlusSign, FontManager.FONTAWESOME);
        FontManager.setTypeface(createChallengeText, FontManager.OPENSANS_BOLD);

        setupOfflineView(view);

        return view;
    }

    private void setupOfflineView(View view) {
        offlineView = view.findViewById(R.id.offline_view);

        // Retry hides the offline view and restarts the leaderboard fetch. The challenge fetch
        // runs again only if the new leaderboard data still sets showCreateChallenges.
        view.findViewById(R.id.offline_retry_button).setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            subscribeToLeaderboardData();
        });
    }

    /**
     * Rebuilds leaderboards from up to five optional sections in a fixed order (company,
     * subcompany, subcomp, office, exec) and skips null ones. For example, if only company and
     * office are set, the list becomes [company, office].
     */
    private void handleLeaderBoardData(PPLeaderboardData ppLeaderboardData) {
        leaderboards.clear();
        this.challengeName = ppLeaderboardData.challengeName;

        if (ppLeaderboardData.company != null) {
            leaderboards.add(ppLeaderboardData.company);
        }
        if (ppLeaderboardData.subcompany != null) {
            leaderboards.add(ppLeaderboardData.subcompany);
        }
        if (ppLeaderboardData.subcomp != null) {
            leaderboards.add(ppLeaderboardData.subcomp);
        }
        if (ppLeaderboardData.office != null) {
            leaderboards.add(ppLeaderboardData.office);
        }
        if (ppLeaderboardData.exec != null) {
            leaderboards.add(ppLeaderboardData.exec);
        }

        // A new adapter is built here rather than updating the existing one. It also receives the
        // current challenges list, so challenges loaded earlier stay visible. It needs a parent
        // fragment, because it uses that parent's child fragment manager.
        ChallengesAdapter challengesAdapter = new ChallengesAdapter(challengeName, leaderboards, challenges, getContext(), getParentFragment().getChildFragmentManager());
        recyclerView.setAdapter(challengesAdapter);
        challengesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a marker challenge with id "SPECIAL" whose name is the group name.
     * handleChallengeData inserts it before each non-empty group.
     */
    private ChallengeData.Challenge getNewDummyChallenge(String challengeType) {
        ChallengeData challengeData = new ChallengeData();
        ChallengeData.Challenge challenge = challengeData.new Challenge();
        challenge.id = "SPECIAL";
        challenge.name = challengeType;

        return challenge;
    }

    /**
     * Flattens the four groups into one list in a fixed order. Active challenges get no marker,
     * and empty groups get no marker. Example: 2 active, 0 pending, 1 unstarted and 3 completed
     * give 2 active, the "unstarted" marker, 1 unstarted, the "completed" marker and 3 completed,
     * which is 8 entries.
     */
    private void handleChallengeData(ChallengeData.Challenges ppChallenges) {
        challenges.clear();
        challenges.addAll(ppChallenges.active);

        if (ppChallenges.pending.size() > 0) {
            challenges.add(getNewDummyChallenge("pending"));
        }

        challenges.addAll(ppChallenges.pending);

        if (ppChallenges.unstarted.size() > 0) {
            challenges.add(getNewDummyChallenge("unstarted"));
        }

        challenges.addAll(ppChallenges.unstarted);

        if (ppChallenges.completed.size() > 0) {
            challenges.add(getNewDummyChallenge("completed"));
        }

        challenges.addAll(ppChallenges.completed);

        // Uses the leaderboards from the last leaderboard result, so both sections appear in the
        // same list.
        ChallengesAdapter challengesAdapter = new ChallengesAdapter(challengeName, leaderboards, challenges, getContext(), getParentFragment().getChildFragmentManager());
        recyclerView.setAdapter(challengesAdapter);
        challengesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is fetched on every resume, so returning to this screen reloads it.
        subscribeToLeaderboardData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // clear() unsubscribes the current fetches but leaves the composite usable, so onResume
        // can add new subscriptions to it.
        challengeDataSubscription.clear();
    }

    private void subscribeToLeaderboardData() {
        loading(true);

        // The fetch runs on the IO scheduler. Callbacks are delivered on the main thread because
        // they change views.
        challengeDataSubscription.add(
                fetchLeaderboardData.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<PPLeaderboardData>() {
                            @Override
                            public void call(PPLeaderboardData ppLeaderboardData) {
                                loading(false);
                                handleLeaderBoardData(ppLeaderboardData);
                                // Challenge data is fetched only when the leaderboard data allows
                                // creating challenges. Otherwise the challenges list is left as it
                                // was.
                                if (ppLeaderboardData.showCreateChallenges) {
                                    subscribeToChallengeData();
                                    showCreateChallenges();
                                } else {
                                    hideCreateChallenges();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                // Any leaderboard error shows the offline view and hides the
                                // loading indicator.
                                showInternetError();
                            }
                        }, Actions.empty())
        );
    }

    private void showCreateChallenges() {
        createChallengeView.setVisibility(View.VISIBLE);
    }

    private void hideCreateChallenges() {
        createChallengeView.setVisibility(View.GONE);
    }

    /**
     * Started only from the leaderboard success callback, after leaderboards and challengeName are
     * set. It has no loading indicator of its own and passes no completion action.
     */
    private void subscribeToChallengeData() {
        challengeDataSubscription.add(
                fetchChallengeData.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<ChallengeData>() {
                            @Override
                            public void call(ChallengeData challengeData) {
                                handleChallengeData(challengeData.challenges);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                showChallengeError();
                            }
                        })
        );
    }

    /**
     * getView() is non-null only while the fragment's view exists. Callers run from onResume or
     * from main-thread callbacks whose subscriptions are cleared in onPause.
     */
    @SuppressWarnings("ConstantConditions")
    private void loading(boolean isLoading) {
        if (isLoading) {
            getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    private void showInternetError() {
        offlineView.setVisibility(View.VISIBLE);
        loading(false);
    }

    /**
     * Challenge errors use the same offline view as leaderboard errors, so its retry restarts the
     * whole chain from the leaderboard fetch.
     */
    private void showChallengeError() {
        offlineView.setVisibility(View.VISIBLE);
        loading(false);
    }

    /**
     * A null id does nothing. Otherwise the content of root_frame is replaced with the dashboard
     * for that id, using the parent fragment's child fragment manager. The transaction is added to
     * the back stack so Back returns here, which means root_frame must exist in the parent's view.
     */
    public void navigateToChallengeIfPossible(String challengeId) {
        if (challengeId != null) {
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.replace(
                    R.id.root_frame,
                    ChallengeDashboardFragment.newInstance(challengeId),
                    PPChallengesFragment.class.getSimpleName()
            );
            transaction.commit();
        }
    }
}
