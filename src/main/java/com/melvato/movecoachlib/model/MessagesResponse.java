/*
 * Holds the two kinds of waiting message as plain fields; only the page details are Parcelable,
 * writing url and then button and reading them back in that order through the protected
 * constructor.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Messages waiting for the user: a new fitness level, or a page to show (custom URL message).
 */
public class MessagesResponse {

    public FitnessLevel fitnessLevel;
    public CustomUrlMessage customUrlMessage;

    public static class CustomUrlMessage {
        public long id;
        public Details details;

        public static class Details implements Parcelable {
            public String url;
            /** "save", "saveAndCancel", or anything else for none. */
            public String button;

            /**
             * Must read in the same order writeToParcel writes, or url and button swap.
             */
            protected Details(Parcel in) {
                url = in.readString();
                button = in.readString();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(url);
                dest.writeString(button);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            public static final Creator<Details> CREATOR = new Creator<Details>() {
                // Lets code outside the package rebuild Details from a parcel, since its
                // constructor is protected.
                @Override
                public Details createFromParcel(Parcel in) {
                    return new Details(in);
                }

                @Override
                public Details[] newArray(int size) {
                    return new Details[size];
                }
            };
        }
    }
}
