/*
 * Drives the settings screen and the main screen against the stub server. The privacy switch must
 * change the stored profile, and a confirmed logout must clear the token and open the login
 * screen. The invite dialog must reject a malformed address and post a valid one. Each step waits
 * for the asynchronous server call to show in the store before it asserts.
 */
package com.melvato.movecoachlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.melvato.movecoachlib.ui.PPSettingsActivity;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubSettingsFragmentTest extends ServerTest {

    @Test
    public void privateProfileIsStoredAndLogoutReturnsToLogin() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        PPSettingsActivity activity = Robolectric.buildActivity(PPSettingsActivity.class).setup().get();
        View settings = activity.findViewById(R.id.settings);
        // The settings view only becomes visible once the screen has finished loading, so the
        // switch is touched after that.
        waitFor(() -> settings.getVisibility() == View.VISIBLE);

        ((SwitchCompat) activity.findViewById(R.id.profile_privacy_switch)).setChecked(true);
        // The switch change reaches the server in the background, so the test polls the store's
        // field.
        waitFor(() -> "Private".equals(ann.showprofile));

        activity.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread by the confirmation, so the token is cleared and
        // the next activity started before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", App.getAPIToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWebActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inviteSendsAValidAddressAndRefusesAMalformedOne() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();

        activity.findViewById(R.id.invite_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.email_edit_text);
        email.setText("not-an-address");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.bad_email_text);
        // The malformed address shows the error text and is not sent.
        assertEquals(activity.getString(R.string.malformed_email_text), error.getText().toString());

        email.setText("bob@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid address closes the dialog. The invitation list then holds only that address,
        // which shows the malformed one never reached the server.
        waitFor(() -> !dialog.isShowing());
        assertEquals("[bob@example.com]", ann.invitations.toString());
    }
}
