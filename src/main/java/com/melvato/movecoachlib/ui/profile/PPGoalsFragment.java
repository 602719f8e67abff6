package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;

/**
 * The main screen's goals page: the goal race with its countdown, and the races run. Its buttons
 * open the server's goal and race pages.
 */
public class PPGoalsFragment extends PPBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppgoals, container, false);
        view.findViewById(R.id.new_goal_button).setOnClickListener(v -> PPWebViewActivity.startActivity(getActivity(),
                String.format(RuncoachAPI.getAddGoalUrl(), SharedPrefs.getUser().userId), getString(R.string.add_edit_goal), true, false));
        view.findViewById(R.id.add_race_button).setOnClickListener(v -> PPWebViewActivity.startActivity(getActivity(),
                String.format(RuncoachAPI.getAddRaceUrl(), SharedPrefs.getUser().userId), getString(R.string.add_race), true, false));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new FetchUserFullProfile().execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile profile) {
                if (getView() != null) {
                    show(getView(), profile);
                }
            }

            @Override
            public void onError(FetchUserFullProfile.Error error) {
            }
        });
    }

    private void show(View view, PPUserFullProfile profile) {
        TextView name = view.findViewById(R.id.current_goal_name);
        TextView details = view.findViewById(R.id.current_goal_details);
        if (profile.goal != null) {
            name.setText(profile.goal.name);
            details.setText(profile.goal.dateFormatted + " \u00b7 " + profile.goal.distance + " \u00b7 " + profile.goal.countDown);
        } else {
            name.setText(R.string.goal_race_name_empty);
            details.setText("");
        }
        LinearLayout past = view.findViewById(R.id.past_goals_container);
        past.removeAllViews();
        for (PPUserFullProfile.PastRace race : profile.pastRaces) {
            ProfileView.line(past, race.name + "  " + race.dateFormatted + "  " + race.distance + "  " + race.timeFormatted, null);
        }
    }
}
