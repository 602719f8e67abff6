/*
 * Base for one day's workout, scheduled or completed: it keeps the day, the type id and name and
 * three display texts. newInstance picks the subclass from a server record, and subclasses extend
 * three shared paths: the static dehydrate and hydrate write and read these fields in a JSON
 * object the subclass supplies, and the parcel methods write six strings that subclasses follow
 * with their own data after calling super.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * A workout of one day: scheduled (ScheduledWorkout) or completed (CompletedWorkout). The server
 * gives its type id (wo_type), type name (WoTypeName) and, for a scheduled one, the warm-up,
 * assignment and cool-down texts.
 */
public abstract class Workout implements Parcelable {

    private static final String JSON_TYPE = "wo_type";
    private static final String JSON_TYPE_NAME = "WoTypeName";
    private static final String JSON_WARMUP = "wo_warmup_disp_text";
    private static final String JSON_ASSIGNMENT = "wo_assignment_disp_text";
    private static final String JSON_COOLDOWN = "wo_cooldown_disp_text";
    /** Only a completed workout has a log date. */
    static final String JSON_LOG_DATE = "log_date";

    /**
     * Fields start as empty strings, and the server constructor and hydrate turn missing keys into
     * empty strings too, so on those paths none is null.
     */
    private String mDateScheduled = "";
    private String mWorkoutType = "";
    private String mWorkoutTypeName = "";
    private String mWarmup = "";
    private String mAssignment = "";
    private String mCooldown = "";

    public Workout() {}

    /** date: the day the workout belongs to, in App.dateTimeFormatter's format. */
    public Workout(String date, JSONObject json) {
        mDateScheduled = date;
        mWorkoutType = json.optString(JSON_TYPE);
        mWorkoutTypeName = json.optString(JSON_TYPE_NAME);
        mWarmup = json.optString(JSON_WARMUP);
        mAssignment = json.optString(JSON_ASSIGNMENT);
        mCooldown = json.optString(JSON_COOLDOWN);
    }

    public static Workout newInstance(String date, JSONObject json) {
        // Only the presence of log_date decides: a record with that key, whatever its value,
        // becomes a CompletedWorkout, and any other becomes a ScheduledWorkout.
        return json.has(JSON_LOG_DATE) ? new CompletedWorkout(date, json) : new ScheduledWorkout(date, json);
    }

    /**
     * Static and given the caller's object so a subclass can add its own keys to the same JSON.
     * Keys are the field names, not the server's keys, so hydrate reads only this form and cannot
     * read a server record.
     */
    public static void dehydrate(Workout workout, JSONObject json) {
        try {
            json.put("mDateScheduled", workout.mDateScheduled);
            json.put("mWorkoutType", workout.mWorkoutType);
            json.put("mWorkoutTypeName", workout.mWorkoutTypeName);
            json.put("mWarmup", workout.mWarmup);
            json.put("mAssignment", workout.mAssignment);
            json.put("mCooldown", workout.mCooldown);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void hydrate(Workout workout, JSONObject json) {
        workout.mDateScheduled = json.optString("mDateScheduled");
        workout.mWorkoutType = json.optString("mWorkoutType");
        workout.mWorkoutTypeName = json.optString("mWorkoutTypeName");
        workout.mWarmup = json.optString("mWarmup");
        workout.mAssignment = json.optString("mAssignment");
        workout.mCooldown = json.optString("mCooldown");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDateScheduled);
        dest.writeString(mWorkoutType);
        dest.writeString(mWorkoutTypeName);
        dest.writeString(mWarmup);
        dest.writeString(mAssignment);
        dest.writeString(mCooldown);
    }

    /**
     * Not part of Parcelable; it is public so a subclass's CREATOR can fill an instance made with
     * the no-argument constructor.
     */
    public void readFromParcel(Parcel in) {
        mDateScheduled = in.readString();
        mWorkoutType = in.readString();
        mWorkoutTypeName = in.readString();
        mWarmup = in.readString();
        mAssignment = in.readString();
        mCooldown = in.readString();
    }

    public abstract boolean isCompleted();

    public String dateScheduled() {
        return mDateScheduled;
    }

    public void dateScheduled(String date) {
        mDateScheduled = date;
    }

    public String workoutType() {
        return mWorkoutType;
    }

    public void workoutType(String workoutType) {
        mWorkoutType = workoutType;
    }

    public String workoutTypeName() {
        return mWorkoutTypeName;
    }

    public void workoutTypeName(String workoutTypeName) {
        mWorkoutTypeName = workoutTypeName;
    }

    public String displayWarmup() {
        return mWarmup;
    }

    public String displayAssignment() {
        return mAssignment;
    }

    public String displayCooldown() {
        return mCooldown;
    }

    @Override
    public boolean equals(Object o) {
        // getClass equality means a scheduled and a completed workout never match, even with the
        // same six fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Workout that = (Workout) o;
        return Objects.equals(mDateScheduled, that.mDateScheduled)
                && Objects.equals(mWorkoutType, that.mWorkoutType)
                && Objects.equals(mWorkoutTypeName, that.mWorkoutTypeName)
                && Objects.equals(mWarmup, that.mWarmup)
                && Objects.equals(mAssignment, that.mAssignment)
                && Objects.equals(mCooldown, that.mCooldown);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDateScheduled, mWorkoutType);
    }
}
