/*
 * Copies a user's profile into Intercom user attributes and opens the Intercom messenger.
 * setUserData() adds the name and email, then the custom attributes, and sends them all in one
 * updateUser() call.
 */
package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.model.PPUserFullProfile;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

public class IntercomProfile {

	public static void setUserData(final PPUserFullProfile profile) {
		final UserAttributes.Builder attributes = new UserAttributes.Builder();
		attributes.withName(profile.getFullName());
		attributes.withEmail(profile.email);

		// Sets goal
		if(profile.getGoalName() != null) {
			// Text attributes without a value are sent as "NA" rather than left out, so each of
			// them always carries a value.
			attributes.withCustomAttribute("Goal", profile.getGoalName());
		} else {
			attributes.withCustomAttribute("Goal", "NA");
		}

		if(profile.getSubscription() != null) {
			attributes.withCustomAttribute("Subscription", profile.getSubscription());
		} else {
			attributes.withCustomAttribute("Subscription", "NA");
		}

		// Sets goal date
		if(profile.getGoalDate() != 0) {
			// Sent only when getGoalDate() is nonzero, so a missing goal date leaves the attribute
			// out of this update.
			attributes.withCustomAttribute("Goal Date", profile.goal.date);
		}

		// Sets vVO2
		attributes.withCustomAttribute("vVO2", profile.vvo2);

		// Sets premium account dates
		if (profile.getPremiumEndDate() != 0) {
			attributes.withCustomAttribute("Premium ends at", profile.getPremiumEndDate());
		}

		// The premium end date is sent for any nonzero value, but the free trial end date must be
		// positive.
		if (profile.getFreeTrialEndDate() > 0) {
			attributes.withCustomAttribute("Free trial ends at", profile.getFreeTrialEndDate());
		}

		// Registration source
		if(profile.registrationSource != null) {
			attributes.withCustomAttribute("Registration Source", profile.registrationSource);
		} else {
			attributes.withCustomAttribute("Registration Source", "NA");
		}

		// Set Device Synced
		if(profile.deviceSync != null) {
			attributes.withCustomAttribute("Service Synced", profile.deviceSync);
		} else {
			attributes.withCustomAttribute("Service Synced", "NA");
		}

		// Set Coach
		if(profile.coachFullName != null) {
			attributes.withCustomAttribute("Coach", profile.coachFullName);
		} else {
			attributes.withCustomAttribute("Coach", "NA");
		}

		// Set premium access
		if (profile.getPremiumUser()) {
			// Premium status goes out as Yes or No text rather than as a boolean.
			attributes.withCustomAttribute("Premium", "Yes");
		} else {
			attributes.withCustomAttribute("Premium", "No");
		}

		// Nothing reaches Intercom until this single call sends every attribute built above.
		Intercom.client().updateUser(attributes.build());
	}

	/**
	 * Opens the Intercom messenger screen.
	 */
	public static void displayMessenger() {
		Intercom.client().displayMessenger();
	}
}
