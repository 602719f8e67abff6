/*
 * Lists who high-fived, from a HighFiveData passed in the intent along with a title. Each row
 * links to the athlete's profile and has a follow button whose visibility and label come from the
 * athlete's follow string. toggleFollow sends a follow or unfollow request, then reads the
 * athlete's profile and takes its follow value as the new state. It stores that value back into
 * the HighFive, so the next tap picks the right call.
 */
package com.melvato.movecoachlib.ui.highFives;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Who high-fived an item. A name opens that athlete's profile; the button follows or unfollows
 * them, where they allow it.
 */
public class HighFivesActivity extends AppCompatActivity {

    /**
     * Intent keys written by startActivity and read in onCreate.
     */
    private static final String EXTRA_HIGH_FIVE_DATA = "EXTRA_HIGH_FIVE_DATA";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_high_fives);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        HighFiveData data = (HighFiveData) getIntent().getSerializableExtra(EXTRA_HIGH_FIVE_DATA);
        LinearLayout rows = findViewById(R.id.list);
        // The empty view shows only when there are no high-fives; with none, the loop below adds
        // no rows.
        findViewById(R.id.empty_view).setVisibility(data.highFives.isEmpty() ? View.VISIBLE : View.GONE);
        for (HighFiveData.HighFive highFive : data.highFives) {
            View row = getLayoutInflater().inflate(R.layout.row_high_five, rows, false);
            TextView name = row.findViewById(R.id.name);
            name.setText(highFive.firstName + " " + highFive.lastName);
            name.setOnClickListener(v -> PPOtherUsersProfileActivity.startActivity(this, highFive.athleteId));
            Button follow = row.findViewById(R.id.follow_button);
            // "notAllowed" hides the button, and any other value shows it. The label reads
            // "Unfollow" only for "following".
            follow.setVisibility("notAllowed".equals(highFive.follow) ? View.GONE : View.VISIBLE);
            follow.setText("following".equals(highFive.follow) ? "Unfollow" : "Follow");
            // The lambda captures this row's own HighFive and button.
            follow.setOnClickListener(v -> toggleFollow(highFive, follow));
            rows.addView(row);
        }
    }

    private void toggleFollow(HighFiveData.HighFive highFive, Button follow) {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        // The call is chosen from the stored state, not the button label.
        boolean following = "following".equals(highFive.follow);
        // a private athlete's follow is only a request: their profile tells where it stands
        Observable<Void> change = following ? api.unfollow(highFive.athleteId) : api.follow(highFive.athleteId);
        // ignoreElements drops the Void items and cast aligns the types, so concatWith appends the
        // profile's follow string once the change completes. If the change fails, the profile is
        // never fetched and nothing is updated.
        change.ignoreElements().cast(String.class)
                .concatWith(new FetchUserFullProfile().executeForUserId(highFive.athleteId).map(profile -> profile.follow))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    // Any state other than "following", such as an unanswered request, is labelled
                    // "Follow".
                    highFive.follow = state;
                    follow.setText("following".equals(state) ? "Unfollow" : "Follow");
                }, Throwable::printStackTrace);
    }

    public static void startActivity(Context context, HighFiveData highFiveData, String title) {
        context.startActivity(new Intent(context, HighFivesActivity.class)
                .putExtra(EXTRA_HIGH_FIVE_DATA, highFiveData)
                .putExtra(EXTRA_TITLE, title));
    }
}
