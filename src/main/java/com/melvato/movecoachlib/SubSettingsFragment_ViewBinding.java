/*
 * Binds SubSettingsFragment's annotated fields to views in the inflated layout and clears them
 * again. The constructor looks up each required view by ID, checking its type where the field is
 * narrower than View, and fails with the field name in the message if a view is missing. unbind
 * nulls every field and may run only once.
 */
package com.melvato.movecoachlib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SubSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which checks it to detect a second call.
   */
  private SubSettingsFragment target;

  public SubSettingsFragment_ViewBinding(SubSettingsFragment target, View source) {
    this.target = target;

    target.privacyPolicy = Utils.findRequiredViewAsType(source, R.id.privacy_policy, "field 'privacyPolicy'", ViewGroup.class);
    target.termsAndConditions = Utils.findRequiredView(source, R.id.terms_and_conditions, "field 'termsAndConditions'");
    target.logout = Utils.findRequiredView(source, R.id.logout, "field 'logout'");
    target.subscriptionSettingsContainer = Utils.findRequiredView(source, R.id.subscription_settings, "field 'subscriptionSettingsContainer'");
    target.subscriptionSettingsTextTop = Utils.findRequiredView(source, R.id.subscription_text, "field 'subscriptionSettingsTextTop'");
    target.subscriptionSettingsManageButton = Utils.findRequiredViewAsType(source, R.id.subscriptions_manage, "field 'subscriptionSettingsManageButton'", Button.class);
    target.subscriptionEndDate = Utils.findRequiredViewAsType(source, R.id.subscription_end_date, "field 'subscriptionEndDate'", TextView.class);
    target.subscriptionName = Utils.findRequiredViewAsType(source, R.id.subscription_name, "field 'subscriptionName'", TextView.class);
    target.subscriptionDivider = Utils.findRequiredView(source, R.id.subscription_divider, "field 'subscriptionDivider'");
  }

  @Override
  public void unbind() {
    SubSettingsFragment target = this.target;
    // Clearing target first marks the binding as used, so a repeated unbind throws instead of
    // being silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.privacyPolicy = null;
    target.termsAndConditions = null;
    target.logout = null;
    target.subscriptionSettingsContainer = null;
    target.subscriptionSettingsTextTop = null;
    target.subscriptionSettingsManageButton = null;
    target.subscriptionEndDate = null;
    target.subscriptionName = null;
    target.subscriptionDivider = null;
  }
}
