/*
 * Checks the subscription screen once the store account is set to own "myrunplan_quarterly". The
 * 3-month plan's title gains "(Current)", and the other plans' titles and prices are shown.
 * StoreAccount.reset runs after each test, so ownership does not carry into later tests.
 */
package com.melvato.movecoachlib.ui.iap;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.android.billingclient.api.StoreAccount;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionsActivityTest extends ServerTest {

    @After
    public void unpaidStore() {
        StoreAccount.reset();
    }

    @Test
    public void plansArePricedAndTheOwnedOneIsMarked() {
        signIn("Ann", "Runner");
        StoreAccount.owns("myrunplan_quarterly");

        ManageSubscriptionsActivity activity = Robolectric.buildActivity(ManageSubscriptionsActivity.class).setup().get();
        TextView medTitle = activity.findViewById(R.id.sub_med_title);
        // The title gains "(Current)" only once ownership is known, so the test waits for that
        // before reading the other fields.
        waitFor(() -> medTitle.getText().toString().endsWith("(Current)"));

        assertEquals("3-month plan (Current)", medTitle.getText().toString());
        assertEquals("$24.99", ((TextView) activity.findViewById(R.id.sub_med_price)).getText().toString());
        assertEquals("Monthly plan", ((TextView) activity.findViewById(R.id.sub_low_title)).getText().toString());
        assertEquals("$79.99", ((TextView) activity.findViewById(R.id.sub_high_price)).getText().toString());
    }
}
