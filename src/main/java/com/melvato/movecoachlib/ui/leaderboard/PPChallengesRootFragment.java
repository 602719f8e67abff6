package com.melvato.movecoachlib.ui.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvato.movecoachlib.R;

/**
 * The challenge page of the main screen: it holds root_frame, where the challenges list sits and
 * where the screens opened from it replace one another. Back goes back through them.
 */
public class PPChallengesRootFragment extends Fragment {

    private static final String ARG_CHALLENGE_ID = "challengeId";
    private static final String TAG_LIST = "list";

    /** challengeId, when not null, is a challenge to open at once. */
    public static PPChallengesRootFragment newInstance(String challengeId) {
        PPChallengesRootFragment fragment = new PPChallengesRootFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHALLENGE_ID, challengeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_root, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        OnBackPressedCallback back = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                getChildFragmentManager().popBackStack();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), back);
        getChildFragmentManager().addOnBackStackChangedListener(() -> back.setEnabled(getChildFragmentManager().getBackStackEntryCount() > 0));
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.root_frame, new PPChallengesFragment(), TAG_LIST).commitNow();
            showChallenge(getArguments() == null ? null : getArguments().getString(ARG_CHALLENGE_ID));
        }
    }

    /** Puts the screen in root_frame of the page whose child FragmentManager this is; Back returns. */
    public static void open(FragmentManager fragmentManager, Fragment screen) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.replace(R.id.root_frame, screen);
        transaction.commit();
    }

    /** Opens the challenge's dashboard over the list. */
    public void showChallenge(String challengeId) {
        PPChallengesFragment list = (PPChallengesFragment) getChildFragmentManager().findFragmentByTag(TAG_LIST);
        if (list != null) {
            list.navigateToChallengeIfPossible(challengeId);
        }
    }
}
