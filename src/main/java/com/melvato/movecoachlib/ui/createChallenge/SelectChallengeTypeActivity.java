/*
 * Builds a new challenge from a form. The server's challenge kinds become radio buttons whose view
 * ids equal their index in spec.types. That lets both the change listener and create map the
 * checked id straight back to a ChallengeSpec.Type. create does nothing until the spec has loaded,
 * then posts type, name, dates and, for kinds with a goal, the goal, and closes on success.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import org.joda.time.LocalDate;

import rx.schedulers.Schedulers;

/**
 * Creating a challenge: the user picks one of the server's kinds, names it, sets its dates (and
 * its distance goal when the kind has one) and creates it. Friends are invited from its
 * dashboard.
 */
public class SelectChallengeTypeActivity extends AppCompatActivity {

    /**
     * Stays null until getChallengeSpec answers; create checks for that.
     */
    private ChallengeSpec spec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the dates are filled in. They default to today and today
        // plus 6 as yyyy-MM-dd text, seven days counting both ends.
        setContentView(R.layout.activity_select_challenge_type);
        ((EditText) findViewById(R.id.start_date)).setText(LocalDate.now().toString());
        ((EditText) findViewById(R.id.end_date)).setText(LocalDate.now().plusDays(6).toString());
        RadioGroup types = findViewById(R.id.goal_option_list);
        // The first call comes from types.check(0) after spec is assigned, so spec is already
        // loaded there. The goal field is shown only for kinds that have a goal.
        types.setOnCheckedChangeListener((group, checked) ->
                findViewById(R.id.set_goal_edittext).setVisibility(spec.types.get(checked).hasGoal ? View.VISIBLE : View.GONE));
        findViewById(R.id.create_button).setOnClickListener(v -> create());
        api().getChallengeSpec()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Assigned before the buttons are added and checked, so the listener and
                    // create see it.
                    spec = response.response;
                    for (int i = 0; i < spec.types.size(); i++) {
                        RadioButton type = new RadioButton(this);
                        // The view id is the list index, so the third kind gets id 2.
                        type.setId(i);
                        type.setText(spec.types.get(i).name + ": " + spec.types.get(i).description);
                        types.addView(type);
                    }
                    // Checking the first kind fires the listener, which sets the goal field's
                    // visibility for it.
                    types.check(0);
                }, e -> showError());
    }

    private static RuncoachApiV2 api() {
        return RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
    }

    private void create() {
        if (spec == null) {
            return;
        }
        // The checked button's id is the kind's index in spec.types.
        ChallengeSpec.Type type = spec.types.get(((RadioGroup) findViewById(R.id.goal_option_list)).getCheckedRadioButtonId());
        JsonObject challenge = new JsonObject();
        challenge.addProperty("type", type.id);
        challenge.addProperty("name", ((EditText) findViewById(R.id.name_edit_text)).getText().toString().trim());
        challenge.addProperty("startDate", ((EditText) findViewById(R.id.start_date)).getText().toString().trim());
        challenge.addProperty("endDate", ((EditText) findViewById(R.id.end_date)).getText().toString().trim());
        if (type.hasGoal) {
            // The goal is sent as the typed text, not parsed, and is left out entirely for kinds
            // without a goal.
            challenge.addProperty("goal", ((EditText) findViewById(R.id.set_goal_edittext)).getText().toString().trim());
        }
        api().uploadChallenge(challenge)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // On success the activity just closes and passes no result back.
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        showError();
                    }
                }, e -> showError());
    }

    /**
     * The same message covers a failed spec load and a failed creation.
     */
    private void showError() {
        TextView error = findViewById(R.id.explanation_text);
        error.setText(R.string.default_error_message);
        error.setVisibility(View.VISIBLE);
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SelectChallengeTypeActivity.class));
    }
}
