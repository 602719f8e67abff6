/*
 * Holds the goal race date, read from a Gson JsonObject or copied from another Race, written back
 * as a one-key JsonObject, and parceled as a single string.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

/**
 * The user's goal race, read from the same flat JSON as the user; an empty date means no goal race.
 */
public class Race implements Parcelable {

    private static final String KEY_DATE = "raceDate";

    public String date;

    public Race(JsonObject json) {
        date = SafeJsonObject.getString(json, KEY_DATE);
    }

    public Race(Race that) {
        // A null source gives an empty date, which means no goal race.
        date = that != null ? that.date : "";
    }

    protected Race(Parcel in) {
        date = in.readString();
    }

    public JsonObject toJsonObject() {
        // Uses the same raceDate key the JsonObject constructor reads, so its output can feed that
        // constructor.
        JsonObject json = new JsonObject();
        json.addProperty(KEY_DATE, date);
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Race> CREATOR = new Creator<Race>() {
        @Override
        public Race createFromParcel(Parcel in) {
            return new Race(in);
        }

        @Override
        public Race[] newArray(int size) {
            return new Race[size];
        }
    };
}
