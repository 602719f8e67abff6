/*
 * Parses a finished workout from a server record and converts it to and from a flat JSON object
 * keyed by field names, which also forms the core of its parcel. The GPS path lives twice: as text
 * in mDehydratedWorkoutPath, the only form dehydrate stores, and as a parsed list that the
 * constructor fills from logGps and hydrate rebuilds from the text. A parcel holds the Workout
 * fields, the dehydrated object, the parsed path and the refresh time, and they are read back in
 * that order.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;

import com.melvato.movecoachlib.util.MeasureUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A workout the user did. From the server: logID, log_date, time (seconds), miles, notes,
 * rating, race and assigned (1 or 0), logGps (the GPS path) and logInt (the interval results).
 * Distances are kept in meters.
 */
public class CompletedWorkout extends Workout {

    /** The GPS path as JSON text, as the local database keeps it. */
    public String mDehydratedWorkoutPath = "";

    private String mID = "";
    private String mDateCompleted = "";
    private double mTotalDistance;
    private long mTotalSeconds;
    private String mNotes = "";
    private int mRating;
    private boolean mIsRace;
    private boolean mAssignmentCompleted;
    private boolean mCreatedLocally;
    /**
     * Kept only in memory and in parcels; dehydrate and hydrate leave it out.
     */
    private long mRefreshedDate;
    /**
     * Not stored by dehydrate; hydrate rebuilds it from mDehydratedWorkoutPath, and parcels carry
     * it as a separate array.
     */
    private ArrayList<JSONObject> mWorkoutPath = new ArrayList<>();
    private ArrayList<JSONObject> mResultHistory = new ArrayList<>();

    public CompletedWorkout() {}

    /**
     * Missing server fields give empty text, 0 or an empty list, and log_date falls back to the
     * given day; mDehydratedWorkoutPath stays empty here.
     */
    public CompletedWorkout(String date, JSONObject json) {
        super(date, json);
        mID = json.optString("logID");
        mDateCompleted = json.optString(JSON_LOG_DATE, date);
        mTotalSeconds = json.optLong("time");
        // Miles become meters: a record with miles 2 gives 2 times MeasureUtils.METERS_PER_MILE.
        mTotalDistance = json.optDouble("miles", 0) * MeasureUtils.METERS_PER_MILE;
        mNotes = json.optString("notes");
        mRating = json.optInt("rating");
        // Only the integer 1 counts as true; 0, any other number or a missing key gives false.
        mIsRace = json.optInt("race") == 1;
        mAssignmentCompleted = json.optInt("assigned") == 1;
        mWorkoutPath = toList(json.optJSONArray("logGps"));
        mResultHistory = toList(json.optJSONArray("logInt"));
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are dropped, so
     * [{...}, 5] yields one item.
     */
    private static ArrayList<JSONObject> toList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Writes the Workout fields first through Workout.dehydrate, then this class's fields into the
     * same object. A JSONException, which org.json raises for a NaN or infinite double such as
     * mTotalDistance, becomes an IllegalStateException.
     */
    public JSONObject dehydrate() {
        JSONObject json = new JSONObject();
        Workout.dehydrate(this, json);
        try {
            json.put("mID", mID);
            json.put("mDateCompleted", mDateCompleted);
            json.put("mTotalDistance", mTotalDistance);
            json.put("mTotalSeconds", mTotalSeconds);
            json.put("mNotes", mNotes);
            json.put("mRating", mRating);
            json.put("mIsRace", mIsRace);
            json.put("mAssignmentCompleted", mAssignmentCompleted);
            json.put("mCreatedLocally", mCreatedLocally);
            json.put("mDehydratedWorkoutPath", mDehydratedWorkoutPath);
            json.put("mResultHistory", resultHistoryToJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static CompletedWorkout hydrate(JSONObject json) {
        CompletedWorkout workout = new CompletedWorkout();
        Workout.hydrate(workout, json);
        workout.mID = json.optString("mID");
        workout.mDateCompleted = json.optString("mDateCompleted");
        workout.mTotalDistance = json.optDouble("mTotalDistance", 0);
        workout.mTotalSeconds = json.optLong("mTotalSeconds");
        workout.mNotes = json.optString("mNotes");
        workout.mRating = json.optInt("mRating");
        workout.mIsRace = json.optBoolean("mIsRace");
        workout.mAssignmentCompleted = json.optBoolean("mAssignmentCompleted");
        workout.mCreatedLocally = json.optBoolean("mCreatedLocally");
        workout.mDehydratedWorkoutPath = json.optString("mDehydratedWorkoutPath");
        workout.mResultHistory = toList(json.optJSONArray("mResultHistory"));
        try {
            // An empty text keeps the empty path list, and text that is not a JSON array also
            // leaves the path empty instead of throwing, unlike readFromParcel.
            if (!workout.mDehydratedWorkoutPath.isEmpty()) {
                workout.mWorkoutPath = toList(new JSONArray(workout.mDehydratedWorkoutPath));
            }
        } catch (JSONException e) {
            workout.mWorkoutPath = new ArrayList<>();
        }
        return workout;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dehydrate().toString());
        // Sent separately because dehydrate omits the parsed path.
        dest.writeString(workoutPathToJson().toString());
        dest.writeLong(mRefreshedDate);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        try {
            // hydrate fills a temporary copy, and only this class's fields are taken from it; the
            // copy's Workout fields are ignored because super already read them.
            CompletedWorkout copy = hydrate(new JSONObject(in.readString()));
            mID = copy.mID;
            mDateCompleted = copy.mDateCompleted;
            mTotalDistance = copy.mTotalDistance;
            mTotalSeconds = copy.mTotalSeconds;
            mNotes = copy.mNotes;
            mRating = copy.mRating;
            mIsRace = copy.mIsRace;
            mAssignmentCompleted = copy.mAssignmentCompleted;
            mCreatedLocally = copy.mCreatedLocally;
            mDehydratedWorkoutPath = copy.mDehydratedWorkoutPath;
            mResultHistory = copy.mResultHistory;
            // Takes the path list that writeToParcel wrote separately, replacing any path hydrate
            // took from the text. Bad JSON in either string throws IllegalStateException.
            mWorkoutPath = toList(new JSONArray(in.readString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mRefreshedDate = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    public String id() {
        return mID;
    }

    public void id(String id) {
        mID = id;
    }

    /** When the workout was done: ISO date text. */
    public String dateCompleted() {
        return mDateCompleted;
    }

    public double totalDistance() {
        return mTotalDistance;
    }

    public long totalSeconds() {
        return mTotalSeconds;
    }

    public String notes() {
        return mNotes;
    }

    public int rating() {
        return mRating;
    }

    public boolean isRace() {
        return mIsRace;
    }

    /** Whether this workout completed the day's assignment. */
    public boolean assignmentCompleted() {
        return mAssignmentCompleted;
    }

    public boolean createdLocally() {
        return mCreatedLocally;
    }

    public void createdLocally(boolean createdLocally) {
        mCreatedLocally = createdLocally;
    }

    public long getmRefreshedDate() {
        return mRefreshedDate;
    }

    public void setmRefreshedDate(long refreshedDate) {
        mRefreshedDate = refreshedDate;
    }

    /**
     * Returns the held list itself, so edits show in workoutPathToJson and in parcels but do not
     * change mDehydratedWorkoutPath.
     */
    public ArrayList<JSONObject> workoutPath() {
        return mWorkoutPath;
    }

    public JSONArray workoutPathToJson() {
        return new JSONArray(mWorkoutPath);
    }

    public ArrayList<JSONObject> resultHistory() {
        return mResultHistory;
    }

    public JSONArray resultHistoryToJson() {
        return new JSONArray(mResultHistory);
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        CompletedWorkout that = (CompletedWorkout) o;
        return Objects.equals(mID, that.mID) && Objects.equals(mDateCompleted, that.mDateCompleted)
                && mTotalDistance == that.mTotalDistance && mTotalSeconds == that.mTotalSeconds
                && Objects.equals(mNotes, that.mNotes) && mRating == that.mRating && mIsRace == that.mIsRace;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mID);
    }

    public static final Creator<CompletedWorkout> CREATOR = new Creator<CompletedWorkout>() {
        // Starts from the no-argument constructor and lets readFromParcel fill it, so the base and
        // subclass reads stay in the order writeToParcel used.
        @Override
        public CompletedWorkout createFromParcel(Parcel in) {
            CompletedWorkout workout = new CompletedWorkout();
            workout.readFromParcel(in);
            return workout;
        }

        @Override
        public CompletedWorkout[] newArray(int size) {
            return new CompletedWorkout[size];
        }
    };
}
