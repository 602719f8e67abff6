package com.melvato.movecoachlib.model;

/**
 * The "subscriptions" section of the full profile, as Gson maps it.
 */
public class UserSubscription {

    public Premium premium;
    public ManageCell manageCell;
    public Billing billing;

    public static class Premium {
        public int freeDaysRemaining;
        /** "yyyy-MM-dd". */
        public String freeTrialEndDate;
        public boolean isValidPremiumUser;
    }

    public static class ManageCell {
        /** "yyyy-MM-dd". */
        public String endDate;
    }

    public static class Billing {
        public String subscriptionName;
    }
}
