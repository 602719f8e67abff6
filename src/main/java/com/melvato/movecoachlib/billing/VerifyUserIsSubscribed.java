/*
 * Decides whether the user is subscribed, first from the server's subscription info. If that is
 * not valid, it reads the Play Store subscriptions and posts the first one's receipt to the
 * server. Each step blocks the calling thread, and the outcome is packed into a
 * SubscriptionVerification.
 */
package com.melvato.movecoachlib.billing;

import android.util.Log;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.repository.FetchSubscriptionInfo;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;

import java.util.List;

public class VerifyUserIsSubscribed {
  private static final String TAG = VerifyUserIsSubscribed.class.getSimpleName();

  private FetchSubscriptionInfo fetchSubscriptionInfo = new FetchSubscriptionInfo();
  private PurchaseManager purchaseManager;
  private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();

  public SubscriptionVerification verify() {
    Log.i(TAG, "Checking with runcoach for subscription");
    SubscriptionInfo subscriptionInfo;
    try {
      // If server info cannot be fetched, nothing else is tried and no info is returned.
      subscriptionInfo = fetchSubscriptionInfo.execute().toBlocking().single();
    } catch (Exception e) {
      return new SubscriptionVerification(false, false, null);
    }

    // Shortcut. If the subscription info is valid, then we don't need to check with the play store
    if(subscriptionInfo.isSubscriptionValid()) {
      Log.i(TAG, "Found successful subscription from runcoach");
      return new SubscriptionVerification(true, true, subscriptionInfo);
    }

    // From here each failure returns successfullyChecked false with the fetched info, and each
    // exit after connecting disposes the manager.
    try {
      purchaseManager = PurchaseManager.getInstance(App.getContext()).toBlocking().single();
    } catch (Exception e) {
      return new SubscriptionVerification(false, false, subscriptionInfo);
    }
    List<Purchase> purchases;
    try {
      purchases = purchaseManager.getPurchases().toBlocking().single();
    } catch (Exception e) {
      purchaseManager.dispose();
      return new SubscriptionVerification(false, false, subscriptionInfo);
    }

    // No store purchases is a definite answer: checked successfully, not subscribed.
    if (purchases.isEmpty()) {
      purchaseManager.dispose();
      return new SubscriptionVerification(false, true, subscriptionInfo);
    }

    Boolean result;
    try {
      // Only the first purchase is posted, and the server's boolean becomes the verified flag.
      result = postSubscriptionReceipt.execute(purchases.get(0)).toBlocking().single();
    } catch (Exception e) {
      purchaseManager.dispose();
      return new SubscriptionVerification(false, false, subscriptionInfo);
    }

    purchaseManager.dispose();
    return new SubscriptionVerification(result, true, subscriptionInfo);
  }
}
