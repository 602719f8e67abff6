/*
 * Carries the subscription status as a Parcelable. Its only constructor reads a parcel, the
 * private fields are exposed through getters alone, and hasIAPOptions stays a public field.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's subscription as the server sees it: valid while a trial or a paid plan lasts.
 */
public class SubscriptionInfo implements Parcelable {

    private boolean valid;
    private boolean trial;
    private boolean showFreeTrialHasEnded;
    private String subscriptionName;
    private String expirationDate;
    /** Whether the plans can be bought or changed in the app. */
    public boolean hasIAPOptions;

    protected SubscriptionInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes: three flags, two strings, then
        // hasIAPOptions; changing one side alone shifts every later value.
        valid = in.readByte() != 0;
        trial = in.readByte() != 0;
        showFreeTrialHasEnded = in.readByte() != 0;
        subscriptionName = in.readString();
        expirationDate = in.readString();
        hasIAPOptions = in.readByte() != 0;
    }

    public boolean isSubscriptionValid() {
        return valid;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isShowFreeTrialHasEnded() {
        return showFreeTrialHasEnded;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as bytes, 1 for true and 0 for false, and any nonzero byte reads back as
        // true.
        dest.writeByte((byte) (valid ? 1 : 0));
        dest.writeByte((byte) (trial ? 1 : 0));
        dest.writeByte((byte) (showFreeTrialHasEnded ? 1 : 0));
        dest.writeString(subscriptionName);
        dest.writeString(expirationDate);
        dest.writeByte((byte) (hasIAPOptions ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionInfo> CREATOR = new Creator<SubscriptionInfo>() {
        @Override
        public SubscriptionInfo createFromParcel(Parcel in) {
            return new SubscriptionInfo(in);
        }

        @Override
        public SubscriptionInfo[] newArray(int size) {
            return new SubscriptionInfo[size];
        }
    };
}
