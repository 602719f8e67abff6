/*
 * Shows the signed-in user's own profile page. Each onResume starts two independent fetches, one
 * for the full profile and one for the stats. Each success stores its result in a field and calls
 * show. show renders only when a profile has arrived and the fragment still has a view, so stats
 * may be null on the first render and get filled in when their fetch lands and show runs again. A
 * failed fetch leaves the screen as it was.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.ui.PPBaseFragment;

/**
 * The main screen's profile page: the user's own full profile and stats, fetched on each visit.
 */
public class PPProfileFragment extends PPBaseFragment {

    private PPUserFullProfile profile;
    private PPUserFullStats stats;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppprofile, container, false);
        // The page always shows the user's own profile, so the follow button is hidden.
        view.findViewById(R.id.follow_button).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new FetchUserFullProfile().execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile fullProfile) {
                profile = fullProfile;
                show();
            }

            @Override
            public void onError(FetchUserFullProfile.Error error) {
            }
        });
        new FetchUserFullStats().execute(new FetchUserFullStats.Callback() {
            @Override
            public void onSuccess(PPUserFullStats userFullStats) {
                stats = userFullStats;
                show();
            }

            @Override
            public void onError(FetchUserFullStats.Error error) {
            }
        });
    }

    private void show() {
        if (profile != null && getView() != null) {
            // true marks the profile as the viewer's own, which makes the recent workout rows open
            // the workout summary.
            ProfileView.render(getView(), profile, stats, true);
        }
    }
}
