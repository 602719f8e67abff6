/*
 * Callbacks reporting how a single subscription purchase flow ended.
 */
package com.melvato.movecoachlib.billing;

interface OnPurchaseFinishedListener {
  void onPurchaseSuccessful(Purchase purchase);
  void onPurchaseFailure();
  void onUserCanceled();
}
