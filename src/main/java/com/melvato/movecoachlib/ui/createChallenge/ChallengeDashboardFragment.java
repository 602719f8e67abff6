/*
 * Shows one challenge fetched from the server and sends the user's actions on it. onResume loads
 * the challenge, and show fills in the title, dates, countdown and participant rows. It also
 * decides which action controls are visible from the status, isCreator and openInvite fields. Each
 * click sends its request through act, which afterwards either reloads the challenge or pops this
 * fragment off the back stack. Every request goes into one CompositeSubscription that onPause
 * clears, so results that arrive after the fragment leaves the foreground are dropped.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.MeasureUtils;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * One challenge: its dates and countdown, the participants' standing, and what the user can do
 * with it: join or decline an invitation, quit, invite friends, or, as its creator, delete it and
 * let participants invite others (open invite).
 */
public class ChallengeDashboardFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read in onCreateView.
     */
    private static final String ARG_CHALLENGE_ID = "challengeId";

    /**
     * Holds every in-flight load and action. clear() unsubscribes them but leaves the composite
     * usable, so onResume can add new work after a pause.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private String challengeId;

    /**
     * The id travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static ChallengeDashboardFragment newInstance(String challengeId) {
        ChallengeDashboardFragment fragment = new ChallengeDashboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHALLENGE_ID, challengeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click lambdas read this field when they run, so it must be set before any listener
        // can fire.
        challengeId = requireArguments().getString(ARG_CHALLENGE_ID);
        View view = inflater.inflate(R.layout.activity_challenge_dashboard, container, false);
        // Joining passes false, so the dashboard reloads and shows the joined state. Decline, quit
        // and remove pass true and go back.
        view.findViewById(R.id.join_button).setOnClickListener(v -> act(api().joinChallenge(challengeId), false));
        view.findViewById(R.id.decline_button).setOnClickListener(v -> act(api().declineChallenge(challengeId), true));
        view.findViewById(R.id.quit_container).setOnClickListener(v -> act(api().quitChallenge(challengeId), true));
        view.findViewById(R.id.remove_button).setOnClickListener(v -> act(api().cancelChallenge(challengeId), true));
        view.findViewById(R.id.invite_container).setOnClickListener(v -> InviteFriendsActivity.startActivity(getContext(), challengeId));
        CheckBox openInvite = view.findViewById(R.id.invite_switch);
        // The click listener runs after the CheckBox has toggled itself, so isChecked() is already
        // the new value: ticking it sends 1, unticking it sends 0.
        openInvite.setOnClickListener(v -> act(api().updateChallengeInviteSetting(challengeId, openInvite.isChecked() ? 1 : 0), false));
        return view;
    }

    /**
     * Builds a fresh API proxy from the shared Retrofit instance on each call and keeps no state.
     */
    private static RuncoachApiV2 api() {
        return RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the screen after returning from InviteFriendsActivity;
        // it pairs with the clear in onPause.
        load();
    }

    @Override
    public void onPause() {
        // Unsubscribes before the superclass pauses, so no pending callback reaches show or the
        // back stack afterwards.
        subscriptions.clear();
        super.onPause();
    }

    /**
     * Sends the action, then shows the challenge again, or goes back to the list when the user left
     * it. The stored requests are fetched again: an invitation answered here leaves them.
     */
    private void act(Observable<Void> action, boolean leaves) {
        // Only onCompleted triggers the follow-up. The Void items are ignored, and an error is
        // only printed, leaving the screen as it was with no reload and no going back.
        subscriptions.add(action.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {}, Throwable::printStackTrace, () -> {
                    new FetchRequests().execute();
                    if (leaves) {
                        getParentFragmentManager().popBackStack();
                    } else {
                        load();
                    }
                }));
    }

    private void load() {
        // A response with an error status or an empty body is dropped silently, and the screen
        // keeps what it last showed.
        subscriptions.add(api().getChallenge(challengeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccessful() && response.body() != null) {
                        // The challenge object sits under the body's "response" key.
                        show(response.body().getAsJsonObject("response"));
                    }
                }, Throwable::printStackTrace));
    }

    private void show(JsonObject challenge) {
        View view = getView();
        // Only the unit suffix follows the user's preference. The server's numbers are formatted
        // as given, with no conversion here.
        String unit = SharedPrefs.getUser().useMetric() ? " km" : " mi";
        String start = challenge.get("startDate").getAsString();
        String end = challenge.get("endDate").getAsString();
        // LocalDate.parse expects ISO dates such as 2024-05-12. Example: today the 10th and start
        // the 12th gives toStart 2, shown as "Starts in 2 days".
        int toStart = Days.daysBetween(LocalDate.now(), LocalDate.parse(start)).getDays();
        // Adding 1 to toEnd counts the end day itself. With the end on the 12th and today the
        // 10th, toEnd is 2 and the text reads "3 days left". On the end day it reads "1 days
        // left", and the day after, toEnd is -1, so it reads "Ended".
        int toEnd = Days.daysBetween(LocalDate.now(), LocalDate.parse(end)).getDays();
        ((TextView) view.findViewById(R.id.title)).setText(challenge.get("name").getAsString());
        ((TextView) view.findViewById(R.id.subtitle)).setText(start + " - " + end
                + ("goal".equals(challenge.get("type").getAsString()) ? ", goal " + MeasureUtils.formatDistanceOneDecimal(challenge.get("goal").getAsDouble()) + unit : ""));
        ((TextView) view.findViewById(R.id.challenge_countdown_view)).setText(toStart > 0 ? "Starts in " + toStart + " days"
                : toEnd >= 0 ? (toEnd + 1) + " days left" : "Ended");
        // Rows are rebuilt from scratch on every show, so a reload never duplicates them.
        LinearLayout participants = view.findViewById(R.id.list);
        participants.removeAllViews();
        for (JsonElement element : challenge.getAsJsonArray("participants")) {
            JsonObject participant = element.getAsJsonObject();
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.row_challenge_dashboard_item, participants, false);
            // Joined participants show rank, name and distance; anyone else shows only their name
            // with "(invited)". Rows follow the array's order, not the rank.
            row.setText("joined".equals(participant.get("status").getAsString())
                    ? participant.get("rank").getAsInt() + ". " + participant.get("name").getAsString() + ": "
                    + MeasureUtils.formatDistanceOneDecimal(participant.get("distance").getAsDouble()) + unit
                    : participant.get("name").getAsString() + " (invited)");
            participants.addView(row);
        }
        // This is the current user's own status in the challenge, which drives the visibility
        // rules below.
        String status = challenge.get("status").getAsString();
        boolean creator = challenge.get("isCreator").getAsBoolean();
        boolean openInvite = challenge.get("openInvite").getAsBoolean();
        // A pending invitation shows join and decline together.
        view.findViewById(R.id.join_button).setVisibility("pending".equals(status) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.decline_button).setVisibility("pending".equals(status) ? View.VISIBLE : View.GONE);
        // The creator cannot quit; they can only remove the challenge.
        view.findViewById(R.id.quit_container).setVisibility("joined".equals(status) && !creator ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.remove_button).setVisibility(creator ? View.VISIBLE : View.GONE);
        // Inviting needs the user to have joined and then either be the creator or have open
        // invite enabled.
        view.findViewById(R.id.invite_container).setVisibility("joined".equals(status) && (creator || openInvite) ? View.VISIBLE : View.GONE);
        CheckBox openInviteBox = view.findViewById(R.id.invite_switch);
        openInviteBox.setVisibility(creator ? View.VISIBLE : View.GONE);
        // setChecked does not fire the click listener, so syncing the box to the server's value
        // sends no update request.
        openInviteBox.setChecked(openInvite);
    }
}
