/*
 * Checks the gate shown once the trial is over. With the server's day moved past TRIAL_DAYS,
 * opening PPMainActivity starts TrialFinishedActivity, built in gate. A purchase the store does
 * not pay for starts nothing and leaves no subscription. After StoreAccount.paysForPurchases, a
 * purchase records a subscription end on the server and shows a dialog; when that is dismissed,
 * PPMainActivity opens. StoreAccount is reset after each test.
 */
package com.melvato.movecoachlib.ui.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.StoreAccount;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.billing.VerifyUserIsSubscribed;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrialFinishedActivityTest extends ServerTest {

    @After
    public void unpaidStore() {
        StoreAccount.reset();
    }

    /** A user whose trial is over opens the app: the gate. */
    private TrialFinishedActivity gate(Store.User[] user) {
        // The one-element array hands the signed-in user's record back to the caller alongside the
        // gate.
        user[0] = server.store.user(signIn("Ann", "Runner"));
        // Setting the server's today to TRIAL_DAYS + 1 days from now puts the user one day past
        // the trial's length.
        server.store.today = LocalDate.now().plusDays(Store.TRIAL_DAYS + 1);
        PPMainActivity main = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Each time the condition is evaluated it takes the next started intent, so intents for
        // other activities are passed over until TrialFinishedActivity appears.
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(TrialFinishedActivity.class.getName()));
        TrialFinishedActivity gate = Robolectric.buildActivity(TrialFinishedActivity.class, next[0]).setup().get();
        Button low = gate.findViewById(R.id.sub_button_low);
        // The button labels join a plan's title and price once the product details have arrived.
        waitFor(() -> low.getText().toString().equals("Monthly plan for $9.99"));
        return gate;
    }

    @Test
    public void endedTrialClosesTheAppAndAnUnpaidPurchaseChangesNothing() {
        Store.User[] ann = new Store.User[1];
        TrialFinishedActivity gate = gate(ann);
        // The close button is GONE, so the gate offers no way past it without a plan.
        assertEquals(View.GONE, gate.findViewById(R.id.close_text_button).getVisibility());
        assertEquals("3-month plan for $24.99", ((Button) gate.findViewById(R.id.sub_button_med)).getText().toString());

        gate.findViewById(R.id.sub_button_low).performClick();
        // Idling the main looper runs the pending tasks, so any reaction to the unpaid purchase
        // has already happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(new VerifyUserIsSubscribed().verify().verified);
        assertNull(server.store.subscriptionEnd(ann[0]));
    }

    @Test
    public void paidPurchaseIsAcceptedAndOpensTheApp() {
        Store.User[] ann = new Store.User[1];
        TrialFinishedActivity gate = gate(ann);
        StoreAccount.paysForPurchases();

        gate.findViewById(R.id.sub_button_low).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && server.store.subscriptionEnd(ann[0]) != null);
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the confirmation dialog and idling lets the gate start the main screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PPMainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        // The end date is the server's today plus 30 days, that is TRIAL_DAYS + 1 + 30 days from
        // now, so the monthly plan counts from the server's date rather than the real one.
        assertEquals(LocalDate.now().plusDays(Store.TRIAL_DAYS + 1 + 30), server.store.subscriptionEnd(ann[0]));
        assertTrue(new VerifyUserIsSubscribed().verify().verified);
    }
}
