/*
 * Turns a server workout JSON into a flat, ordered list of stages plus display and action
 * settings. It also carries that state through three other forms: its own JSON layout
 * (dehydrate/hydrate), an Android Parcel (writeToParcel/readFromParcel), and an open-ended "free"
 * workout built locally. The JSON constructor expands the nested interval tree recursively through
 * buildStagesList, so each stored Stage is one concrete segment in play order. In every path
 * Workout handles the base-class fields first and the subclass fields follow, and the parcel read
 * must consume them in exactly the write order.
 */
package com.melvato.movecoachlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SparseArrayParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledWorkout extends Workout
    implements Parcelable
{
    /**
     * Server keys read by the JSON constructor. JSON_GO_KEY, JSON_LOG_KEY, JSON_EDIT_KEY,
     * JSON_RACE_KEY and JSON_HIDE_KEY are not keys but the values that mWorkoutAction is compared
     * against.
     */
    private static final String JSON_EDIT_KEY = "edit";
    private static final String JSON_GO_KEY = "gps";
    private static final String JSON_GPS_FLAG = "gpsFlag";
    private static final String JSON_HIDE_KEY = "hide";
    private static final String JSON_LOG_ID = "logID";
    private static final String JSON_LOG_KEY = "log";
    private static final String JSON_RACE_KEY = "race";
    private static final String JSON_REPEAT_COUNT = "repeatCount";
    private static final String JSON_STEPS = "steps";
    private static final String JSON_VIDEO_URL = "videoUrl";
    private static final String JSON_WO_DETAIL_DISP_TEXT = "wo_detail_disp_text";
    private static final String JSON_WO_INTERVALS = "woIntervals";
    private static final String JSON_WO_INTERVALS_WRAPPER = "wo_intervals";
    private static final String TAG = "ScheduledWorkout";

    /**
     * Flat stage list in play order. The JSON constructor replaces it, and stages(ArrayList) may
     * set it to null, which hasIntervals tolerates.
     */
    private ArrayList<Stage> mStages = new ArrayList<>();
    /**
     * Defaults to "hide", so a workout built with the no-arg constructor reports
     * workoutActionHide() as true until a value is loaded.
     */
    private String mWorkoutAction = JSON_HIDE_KEY;
    private String mShortDescription = "";
    private String mID = "";
    /**
     * Epoch millis of the day the JSON constructor ran, from App.dateToday(). It stays zero for
     * free workouts and for hydrated copies, since dehydrate does not write it.
     */
    private long mRefreshedDate = 0;

    private String videoUrl = "";

    public ScheduledWorkout() {}

    public ScheduledWorkout(String type, JSONObject json)
    {
        super(type, json);

        // A missing wrapper or array leaves mStages as the empty initial list. A bad element is
        // logged and skipped, so the remaining intervals still load.
        JSONObject woIntervals = json.optJSONObject(JSON_WO_INTERVALS_WRAPPER);
        if (woIntervals != null) {
            JSONArray intervalArray = woIntervals.optJSONArray(JSON_WO_INTERVALS);
            if (intervalArray!= null) {
                mStages = new ArrayList<>();

                for (int i = 0; i < intervalArray.length(); ++i)
                {
                    try {
                        JSONObject interval = intervalArray.getJSONObject(i);
                        mStages.addAll(buildStagesList(interval));
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error parsing json: " + ex.getMessage());
                    }
                }
            }
        }

        videoUrl = json.optString(JSON_VIDEO_URL, "");
        mRefreshedDate = App.dateToday().getMillis();
        // The server's "gpsFlag" value picks the action; when it is absent the action is "hide".
        mWorkoutAction = json.optString(JSON_GPS_FLAG, JSON_HIDE_KEY);
        mShortDescription = json.optString(JSON_WO_DETAIL_DISP_TEXT, "");
        // optString without a fallback yields "" when "logID" is absent.
        mID = json.optString(JSON_LOG_ID);
    }

    /**
     * Serializes to this class's own key layout, using field names such as "mID" rather than the
     * server keys, so hydrate is the reader for the result. A JSONException is logged and the
     * partly filled object is still returned.
     */
    public JSONObject dehydrate()
    {
        JSONObject json = new JSONObject();
        Workout.dehydrate(this, json);

        try {
            json.put("mShortDescription", mShortDescription);
            json.put("mWorkoutAction", mWorkoutAction);
            json.put("mID", mID);

            json.put(JSON_VIDEO_URL, videoUrl);

            JSONArray stages = new JSONArray();
            for (Stage s : mStages) {
                stages.put(s.dehydrate());
            }
            json.put("mStages", stages);
        } catch (JSONException ex) {
            ex.printStackTrace();
            android.util.Log.e(TAG, "Failed dehydrating ScheduledWorkout to JSON: " + ex.getMessage());
        }

        return json;
    }

    /**
     * Reverses dehydrate. A missing key leaves "" in the string fields, and an empty
     * mWorkoutAction then matches none of the workoutAction checks. If "mStages" is missing or an
     * element is malformed, the exception is logged and any stages added before it are kept.
     */
    public static ScheduledWorkout hydrate(JSONObject json)
    {
        ScheduledWorkout scheduledWorkout = new ScheduledWorkout();
        Workout.hydrate(scheduledWorkout, json);

        scheduledWorkout.mID = json.optString("mID");
        scheduledWorkout.mShortDescription = json.optString("mShortDescription");
        scheduledWorkout.mWorkoutAction = json.optString("mWorkoutAction");
        scheduledWorkout.videoUrl = json.optString(JSON_VIDEO_URL, "");

        try {
            JSONArray stages = json.getJSONArray("mStages");
            for (int i = 0; i < stages.length(); ++i) {
                scheduledWorkout.mStages.add(Stage.hydrate(stages.getJSONObject(i)));
            }
        } catch (JSONException ex) {
            android.util.Log.e(TAG, "Failed to hydrate ScheduledWorkout: " + ex.getMessage());
        }

        return scheduledWorkout;
    }

    /**
     * Flattens a (possibly nested) interval node into a list of stages,
     * expanding its steps once per repeat.
     */
    private ArrayList<Stage> buildStagesList(JSONObject json)
    {
        ArrayList<Stage> stages = new ArrayList<>();

        JSONArray steps = json.optJSONArray(JSON_STEPS);
        // optInt gives 0 when "repeatCount" is missing, and a zero or negative count skips the
        // loop, so such a node and every step under it contribute no stages.
        int repeatCount = json.optInt(JSON_REPEAT_COUNT);

        for (int i = 0; i < repeatCount; ++i)
        {
            // A node without "steps" is a leaf. It yields repeatCount separate Stage objects, each
            // passed the number of repeats left including itself, counting down: repeatCount 3
            // gives skipAhead(3), then 2, then 1.
            if (steps == null)
            {
                Stage stage = new Stage(json);
                stage.skipAhead(repeatCount - i);
                stages.add(stage);

            } else {

                // With steps, the whole flattened child sequence is appended once per repeat. For
                // example, repeatCount 2 over steps A (repeatCount 1) and B (repeatCount 3) yields
                // A,B,B,B,A,B,B,B, eight stages. Each repeat re-parses the children, so every
                // stage is a separate object.
                for (int j = 0; j < steps.length(); ++j) {
                    try {
                        JSONObject step = steps.getJSONObject(j);
                        stages.addAll(buildStagesList(step));
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error parsing json: " + ex.getMessage());
                    }
                }
            }
        }

        return stages;
    }

    // Parcelable stuff

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parent's fields come first. readFromParcel reads them back through
        // super.readFromParcel before its own, and the six fields below must stay in the same
        // order on both sides.
        super.writeToParcel(dest, flags);

        dest.writeString(videoUrl);
        dest.writeLong(mRefreshedDate);
        dest.writeTypedList(mStages);
        dest.writeString(mWorkoutAction);
        dest.writeString(mShortDescription);
        dest.writeString(mID);
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);

        videoUrl = in.readString();
        mRefreshedDate = in.readLong();
        // A fresh list is created here because readTypedList fills the list passed to it.
        mStages = new ArrayList<>();
        in.readTypedList(mStages, Stage.CREATOR);

        this.mWorkoutAction = in.readString();
        this.mShortDescription = in.readString();
        this.mID = in.readString();
    }

    /**
     * Field initializers run first, then readFromParcel overwrites every subclass field from the
     * stream.
     */
    public ScheduledWorkout(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public boolean isCompleted() {
        // A scheduled workout always reports itself as not completed.
        return false;
    }

    public long getmRefreshedDate() {
        return mRefreshedDate;
    }

    public void setmRefreshedDate(long mRefreshedDate) {
        this.mRefreshedDate = mRefreshedDate;
    }

    public boolean hasIntervals()
    {
        // Null-checked because stages(ArrayList) accepts null.
        return (mStages != null && mStages.size() > 0);
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes alter this workout.
     */
    public ArrayList<Stage> stages() {
        return mStages;
    }

    public void stages(ArrayList<Stage> stages) {
        this.mStages = stages;
    }

    public boolean workoutActionGo() {
        // The comparison ignores case, and the "go" action matches the value "gps", not "go".
        return mWorkoutAction.equalsIgnoreCase(JSON_GO_KEY);
    }

    public boolean workoutActionLog() {
        return mWorkoutAction.equalsIgnoreCase(JSON_LOG_KEY);
    }

    public boolean workoutActionEdit() {
        return mWorkoutAction.equalsIgnoreCase(JSON_EDIT_KEY);
    }

    public boolean workoutActionRace() {
        return mWorkoutAction.equalsIgnoreCase(JSON_RACE_KEY);
    }

    public boolean workoutActionHide() {
        return mWorkoutAction.equalsIgnoreCase(JSON_HIDE_KEY);
    }

    public String shortDescription() {
        return mShortDescription;
    }

    public String id() {
        return mID;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Create a "free" workout.
     */
    public static ScheduledWorkout createFreeWorkout(String athleteType)
    {
        // Returns null when no user profile is saved, so callers must handle a missing workout.
        UserProfile user = SharedPrefs.getUser();
        if (user == null) {
            return null;
        }

        final boolean useMetric = user.useMetric();
        // Splits come every kilometre (1000 m) or every mile, following the user's display units.
        final double splitValue = useMetric ? 1000 : MeasureUtils.METERS_PER_MILE;
        final MeasureUtils.Units units = useMetric ? MeasureUtils.Units.Metric : MeasureUtils.Units.Imperial;
        final String splitUnitName = useMetric ? MeasureUtils.KILOMETER : MeasureUtils.MILE;

        Stage stage = new Stage();
        stage.limitType(MeasureUtils.Type.Time);
        // 10 × 365 × 24 × 3600 = 315,360,000, ten 365-day years in seconds, so the time limit is
        // far beyond any session.
        stage.limitValue(10.0 * 365.0 * 24.0 * 3600.0);
        stage.measureType(MeasureUtils.Type.Distance);
        stage.unitsType(units);
        stage.splitDistance(splitValue);
        SparseArrayParcelable splitPaceMessages = new SparseArrayParcelable();
        // A single message stored at key 0, formatted with the split unit name.
        splitPaceMessages.append(0, App.getContext().getString(R.string.free_run_split_pace_message, splitUnitName));
        stage.splitPaceMessages(splitPaceMessages);
        // Only splits are tracked, since this single stage has no intervals.
        stage.setTrackIntervals(false);
        stage.setTrackSplits(true);

        // Walker is the fallback, so swimmer, other and any unmatched type all get this code and
        // the walk label. The numeric codes are passed to workoutType as they are.
        String type = "45";
        int labelId = R.string.free_walk_label;

        if(athleteType.equals(UserProfile.ATHLETE_TYPE_CYCLIST)){
            type = "43";
            labelId=  R.string.free_bike_label;
        }
        else if(athleteType.equals(UserProfile.ATHLETE_TYPE_RUNNER)){
            type = "41";
            labelId = R.string.free_run_label;
        }

        ScheduledWorkout workout = new ScheduledWorkout();
        workout.workoutType(type);
        workout.workoutTypeName(App.getContext().getString(labelId));
        // Scheduled for today. No id, action or refresh date is set, so the action stays "hide"
        // and mID stays "".
        workout.dateScheduled(App.today());

        ArrayList<Stage> steps = new ArrayList<>();
        steps.add(stage);
        workout.stages(steps);

        return workout;
    }

    @Override
    public String toString() {
        return "ScheduledWorkout{" +
                "mStages=" + mStages +
                ", mWorkoutAction='" + mWorkoutAction + '\'' +
                ", mShortDescription='" + mShortDescription + '\'' +
                ", mID='" + mID + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", mRefreshedDate=" + mRefreshedDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ScheduledWorkout that = (ScheduledWorkout) o;

        if (mRefreshedDate != that.mRefreshedDate) return false;
        if (mStages != null ? !mStages.equals(that.mStages) : that.mStages != null) return false;
        if (mWorkoutAction != null ? !mWorkoutAction.equals(that.mWorkoutAction) : that.mWorkoutAction != null)
            return false;
        if (mShortDescription != null ? !mShortDescription.equals(that.mShortDescription) : that.mShortDescription != null)
            return false;
        if (mID != null ? !mID.equals(that.mID) : that.mID != null) return false;
        return videoUrl != null ? videoUrl.equals(that.videoUrl) : that.videoUrl == null;
    }

    @SuppressWarnings("hiding")
    public static final Creator CREATOR = new Creator() {
        @Override
        public ScheduledWorkout createFromParcel(Parcel in)
        {
            return new ScheduledWorkout(in);
        }

        @Override
        public ScheduledWorkout[] newArray(int size)
        {
            return new ScheduledWorkout[size];
        }
    };
}
