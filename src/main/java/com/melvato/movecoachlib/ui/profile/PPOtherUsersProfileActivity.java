package com.melvato.movecoachlib.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Another athlete's profile and stats, with a follow or unfollow button.
 */
public class PPOtherUsersProfileActivity extends AppCompatActivity {

    private static final String EXTRA_ATHLETE_ID = "EXTRA_ATHLETE_ID";

    private String athleteId;
    private PPUserFullProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ppprofile);
        athleteId = getIntent().getStringExtra(EXTRA_ATHLETE_ID);
        findViewById(R.id.follow_button).setOnClickListener(v -> toggleFollow());
        load();
    }

    private void load() {
        Observable.zip(new FetchUserFullProfile().executeForUserId(athleteId),
                        new FetchUserFullStats().executeForUserId(athleteId), (profile, stats) -> new Object[] {profile, stats})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    profile = (PPUserFullProfile) loaded[0];
                    ProfileView.render(findViewById(android.R.id.content), profile, (PPUserFullStats) loaded[1], false);
                    showFollow();
                }, Throwable::printStackTrace);
    }

    private void showFollow() {
        Button follow = findViewById(R.id.follow_button);
        follow.setEnabled(!"notAllowed".equals(profile.follow));
        follow.setText("following".equals(profile.follow) ? "Unfollow" : "Follow");
    }

    private void toggleFollow() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        boolean following = "following".equals(profile.follow);
        (following ? api.unfollow(athleteId) : api.follow(athleteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {}, Throwable::printStackTrace, this::load);
    }

    public static void startActivity(Context context, String athleteId) {
        context.startActivity(new Intent(context, PPOtherUsersProfileActivity.class).putExtra(EXTRA_ATHLETE_ID, athleteId));
    }
}
