/*
 * Lets the user invite others to the challenge whose id arrives in the launching intent. onCreate
 * fetches the e-mail rule and the first list of people, and search reloads that list filtered by
 * the typed name. The chosen athlete ids live outside the list, so ticks survive a new search.
 * invite sends every chosen id in one comma-joined string and closes on success. inviteByEmail
 * checks the address against the server's pattern, once that has loaded, before sending.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.repository.SendEmailInvite;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * Inviting friends to a challenge: the people the server offers (found by name) are ticked and
 * invited together; someone without an account is invited by e-mail, the address checked by the
 * server's rule first.
 */
public class InviteFriendsActivity extends AppCompatActivity {

    /**
     * Intent key written by startActivity and read in onCreate.
     */
    private static final String EXTRA_CHALLENGE_ID = "EXTRA_CHALLENGE_ID";

    private String challengeId;
    /**
     * Stays null until getEmailValidations answers, and until then addresses are sent unchecked.
     */
    private InviteEmailValidation validation;
    /**
     * Ticked athlete ids gathered over all searches, so it can hold ids that are not in the list
     * on screen.
     */
    private final List<String> chosen = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        challengeId = getIntent().getStringExtra(EXTRA_CHALLENGE_ID);
        findViewById(R.id.filter_button).setOnClickListener(v -> search());
        findViewById(R.id.next_button).setOnClickListener(v -> invite());
        findViewById(R.id.email_button).setOnClickListener(v -> inviteByEmail());
        // The result is stored whenever it arrives; nothing waits for it.
        api().getEmailValidations()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> validation = response.response, Throwable::printStackTrace);
        // The first search runs with an empty field, so it sends null for the name.
        search();
    }

    private static RuncoachApiV2 api() {
        return RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
    }

    private void search() {
        String name = ((EditText) findViewById(R.id.search)).getText().toString().trim();
        // A blank or whitespace-only name becomes null. The other six filter arguments are always
        // null.
        api().getInviteData(challengeId, name.isEmpty() ? null : name, null, null, null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    LinearLayout people = findViewById(R.id.list);
                    // The list is rebuilt on each search.
                    people.removeAllViews();
                    for (InviteList.Person person : response.response.users) {
                        CheckBox row = (CheckBox) getLayoutInflater().inflate(R.layout.row_invite_friends, people, false);
                        row.setText(person.firstName + " " + person.lastName);
                        // The tick is restored before the listener is attached, so restoring it
                        // cannot change chosen.
                        row.setChecked(chosen.contains(person.athleteId));
                        row.setOnCheckedChangeListener((box, checked) -> {
                            // Removing first and adding back only when checked keeps each id in
                            // the list at most once.
                            chosen.remove(person.athleteId);
                            if (checked) {
                                chosen.add(person.athleteId);
                            }
                        });
                        people.addView(row);
                    }
                }, Throwable::printStackTrace);
    }

    private void invite() {
        // With nothing ticked, no request is sent and no message is shown.
        if (chosen.isEmpty()) {
            return;
        }
        // Example: chosen ["12", "7"] is sent as "12,7".
        api().inviteUsers(challengeId, String.join(",", chosen))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccessful()) {
                        finish();
                    } else {
                        // An error status keeps the screen open so the user can try again.
                        showMessage(getString(R.string.default_error_message));
                    }
                }, e -> showMessage(getString(R.string.default_error_message)));
    }

    private void inviteByEmail() {
        String email = ((EditText) findViewById(R.id.email_edit_text)).getText().toString().trim();
        // String.matches needs the whole address to match the pattern. On a mismatch, the server's
        // own message is shown.
        if (validation != null && !email.matches(validation.pattern)) {
            showMessage(validation.message);
            return;
        }
        // A true result shows the success text; otherwise the message returned with the result is
        // shown.
        new SendEmailInvite().execute(email, challengeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showMessage(result.result ? getString(R.string.successful_email_invite) : result.errorMessage),
                        e -> showMessage(getString(R.string.default_error_message)));
    }

    /**
     * One text view carries every message here, successes included.
     */
    private void showMessage(String message) {
        TextView text = findViewById(R.id.bad_email_text);
        text.setText(message);
        text.setVisibility(View.VISIBLE);
    }

    public static void startActivity(Context context, String challengeId) {
        context.startActivity(new Intent(context, InviteFriendsActivity.class).putExtra(EXTRA_CHALLENGE_ID, challengeId));
    }
}
