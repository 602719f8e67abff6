/*
 * Holds one workout stage. The server constructor reads only the limit and the pace; dehydrate and
 * hydrate carry every field through a JSON object, and that object's text is both the parcel form
 * and the basis of equals and hashCode. A field added to the class but not to both dehydrate and
 * hydrate is therefore lost in parcels and ignored by equality.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SparseArrayParcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One stage of a workout: it lasts until its limit (a time in seconds or a distance in meters)
 * is reached, optionally at a target pace (seconds per km). From the server's interval leaf:
 * limitType ("Time" or "Distance"), limitValue and targetPace.
 */
public class Stage implements Parcelable {

    /**
     * Defaults: a Time limit, Distance measure, Default units, interval tracking on, split
     * tracking off and one repeat; hydrate falls back to these same values for missing keys.
     */
    private MeasureUtils.Type limitType = MeasureUtils.Type.Time;
    private double limitValue;
    private MeasureUtils.Type measureType = MeasureUtils.Type.Distance;
    private MeasureUtils.Units unitsType = MeasureUtils.Units.Default;
    private double targetPace;
    private double splitDistance;
    private SparseArrayParcelable splitPaceMessages = new SparseArrayParcelable();
    private boolean trackIntervals = true;
    private boolean trackSplits;
    /** How many repeats of this stage are left, this one included. */
    private int repeatsLeft = 1;

    public Stage() {
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for a limitType that is not a
     * constant name, so "time" fails while a missing key gives Time. Missing numbers give 0.
     */
    public Stage(JSONObject json) {
        limitType = MeasureUtils.Type.valueOf(json.optString("limitType", MeasureUtils.Type.Time.name()));
        limitValue = json.optDouble("limitValue", 0);
        targetPace = json.optDouble("targetPace", 0);
    }

    /**
     * Sets the count directly with no range check; skipAhead(3) makes repeatsLeft 3.
     */
    public void skipAhead(int repeatsLeft) {
        this.repeatsLeft = repeatsLeft;
    }

    public JSONObject dehydrate() {
        JSONObject json = new JSONObject();
        try {
            json.put("limitType", limitType.name());
            json.put("limitValue", limitValue);
            json.put("measureType", measureType.name());
            json.put("unitsType", unitsType.name());
            json.put("targetPace", targetPace);
            json.put("splitDistance", splitDistance);
            // Integer keys become decimal strings, so key 5 with message "x" is stored as
            // {"5":"x"}; hydrate parses them back.
            JSONObject messages = new JSONObject();
            for (int i = 0; i < splitPaceMessages.size(); i++) {
                messages.put(String.valueOf(splitPaceMessages.keyAt(i)), splitPaceMessages.valueAt(i));
            }
            json.put("splitPaceMessages", messages);
            json.put("trackIntervals", trackIntervals);
            json.put("trackSplits", trackSplits);
            json.put("repeatsLeft", repeatsLeft);
        } catch (JSONException e) {
            // org.json's put throws for a NaN or infinite double, such as a bad limitValue, and
            // that surfaces here as IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static Stage hydrate(JSONObject json) {
        // Reuses the server constructor because dehydrate writes limitType, limitValue and
        // targetPace under the same keys it reads.
        Stage stage = new Stage(json);
        stage.measureType = MeasureUtils.Type.valueOf(json.optString("measureType", MeasureUtils.Type.Distance.name()));
        stage.unitsType = MeasureUtils.Units.valueOf(json.optString("unitsType", MeasureUtils.Units.Default.name()));
        stage.splitDistance = json.optDouble("splitDistance", 0);
        JSONObject messages = json.optJSONObject("splitPaceMessages");
        if (messages != null) {
            for (Iterator<String> keys = messages.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key that is not an integer throws NumberFormatException, which nothing here
                // catches.
                stage.splitPaceMessages.append(Integer.parseInt(key), messages.optString(key));
            }
        }
        stage.trackIntervals = json.optBoolean("trackIntervals", true);
        stage.trackSplits = json.optBoolean("trackSplits");
        stage.repeatsLeft = json.optInt("repeatsLeft", 1);
        return stage;
    }

    public MeasureUtils.Type limitType() {
        return limitType;
    }

    public void limitType(MeasureUtils.Type limitType) {
        this.limitType = limitType;
    }

    public double limitValue() {
        return limitValue;
    }

    public void limitValue(double limitValue) {
        this.limitValue = limitValue;
    }

    public void measureType(MeasureUtils.Type measureType) {
        this.measureType = measureType;
    }

    public MeasureUtils.Units unitsType() {
        return unitsType;
    }

    public void unitsType(MeasureUtils.Units unitsType) {
        this.unitsType = unitsType;
    }

    public double targetPace() {
        return targetPace;
    }

    /** Meters between split cues; 0 for none. */
    public double splitDistance() {
        return splitDistance;
    }

    public void splitDistance(double splitDistance) {
        this.splitDistance = splitDistance;
    }

    public SparseArrayParcelable splitPaceMessages() {
        return splitPaceMessages;
    }

    public void splitPaceMessages(SparseArrayParcelable splitPaceMessages) {
        this.splitPaceMessages = splitPaceMessages;
    }

    public boolean trackIntervals() {
        return trackIntervals;
    }

    public void setTrackIntervals(boolean trackIntervals) {
        this.trackIntervals = trackIntervals;
    }

    public boolean trackSplits() {
        return trackSplits;
    }

    public void setTrackSplits(boolean trackSplits) {
        this.trackSplits = trackSplits;
    }

    @Override
    public boolean equals(Object o) {
        // Two stages are equal when their dehydrated texts match, so every dehydrated field
        // counts, including repeatsLeft and the split messages.
        return o instanceof Stage && dehydrate().toString().equals(((Stage) o).dehydrate().toString());
    }

    @Override
    public int hashCode() {
        // Built from the same text as equals, so equal stages hash alike.
        return dehydrate().toString().hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the dehydrated text; CREATOR hydrates it, so a parcel round trip
        // keeps exactly what dehydrate keeps.
        dest.writeString(dehydrate().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stage> CREATOR = new Creator<Stage>() {
        @Override
        public Stage createFromParcel(Parcel in) {
            try {
                // Text that is not a JSON object becomes an IllegalStateException.
                return hydrate(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Stage[] newArray(int size) {
            return new Stage[size];
        }
    };
}
