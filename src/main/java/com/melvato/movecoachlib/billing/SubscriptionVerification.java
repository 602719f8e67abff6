/*
 * Result of a subscription check: successfullyChecked separates a real negative answer from a
 * failed check, and subscriptionInfo is null when server info could not be fetched.
 */
package com.melvato.movecoachlib.billing;

import com.melvato.movecoachlib.model.SubscriptionInfo;

public class SubscriptionVerification {
  public boolean verified;
  public boolean successfullyChecked;
  public SubscriptionInfo subscriptionInfo;

  public SubscriptionVerification(boolean verified, boolean successfullyChecked, SubscriptionInfo subscriptionInfo) {
    this.verified = verified;
    this.successfullyChecked = successfullyChecked;
    this.subscriptionInfo = subscriptionInfo;
  }
}
