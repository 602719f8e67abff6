package com.melvato.movecoachlib.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stats model parsed with org.json. Each of the four sections is optional and stays null when its
 * key is absent.
 */
public class PPUserFullStats {
    public static final String TAG = "PPUserFullStats";

    private static final String PERSON_STATS = "personStats";
    private static final String WORKOUT_STATS = "workoutStats";
    private static final String COMPANY_STATS = "companyStats";
    private static final String MILESTONE_SCHEDULE = "milestoneSchedule";

    public PersonStats personStats;
    public WorkoutStats workoutStats;
    public CompanyStats companyStats;
    public MilestoneSchedule milestoneSchedule;

    /**
     * One try covers all four sections. If one key exists but is not an object, getJSONObject
     * throws and every later section stays null. Earlier sections are kept, so the order of these
     * checks matters.
     */
    public PPUserFullStats(JSONObject jSONObject) {
        try {
            if (jSONObject.has(PERSON_STATS)) {
                this.personStats = new PersonStats(jSONObject.getJSONObject(PERSON_STATS));
            }
            if (jSONObject.has(WORKOUT_STATS)) {
                this.workoutStats = new WorkoutStats(jSONObject.getJSONObject(WORKOUT_STATS));
            }
            if (jSONObject.has(COMPANY_STATS)) {
                this.companyStats = new CompanyStats(jSONObject.getJSONObject(COMPANY_STATS));
            }
            if (jSONObject.has(MILESTONE_SCHEDULE)) {
                this.milestoneSchedule = new MilestoneSchedule(jSONObject.getJSONObject(MILESTONE_SCHEDULE));
            }
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
            Log.e(TAG, "Error parsing PPUserFullStats: " + jSONException.getMessage());
        }
    }

    // -------------------------------------------
    // Person Stats
    // -------------------------------------------
    public static class PersonStats {
        private static final String WORKOUTS = "workouts";
        private static final String WALK_MILES = "walkMiles";
        private static final String RUN_MILES = "runMiles";
        private static final String SWIM_MILES = "swimMiles";
        private static final String BIKE_MILES = "bikeMiles";
        private static final String STEPPED_MILES = "steppedMiles";
        private static final String LBS = "lbs";
        private static final String MILESTONES = "milestones";
        private static final String TOTAL_DISTANCE = "totalDistance";
        private static final String POINTS = "tPoints";

        public int workouts;
        public double walkMiles;
        public double runMiles;
        public double swimMiles;
        public double bikeMiles;
        public double steppedMiles;
        public double lbs;
        public double milestones;
        public double totalDistance;
        public double points;

        public PersonStats(JSONObject jSONObject) {
            // optInt yields 0 when the key is missing or not numeric, and truncates fractional
            // numbers.
            this.workouts = jSONObject.optInt(WORKOUTS);
            // The explicit 0 default matters, because the one-argument optDouble returns NaN for a
            // missing key.
            this.walkMiles = jSONObject.optDouble(WALK_MILES, 0);
            this.runMiles = jSONObject.optDouble(RUN_MILES, 0.00);
            this.swimMiles = jSONObject.optDouble(SWIM_MILES, 0.00);
            this.bikeMiles = jSONObject.optDouble(BIKE_MILES, 0.00);
            this.steppedMiles = jSONObject.optDouble(STEPPED_MILES, 0.00);
            this.lbs = jSONObject.optDouble(LBS, 0.00);
            // Read with optInt, so the double field only ever holds a whole number, and 2.7 is
            // stored as 2.0.
            this.milestones = jSONObject.optInt(MILESTONES);
            this.totalDistance = jSONObject.optDouble(TOTAL_DISTANCE, 0.00);
            this.points = jSONObject.optDouble(POINTS, 0.00);
        }
    }

    // -------------------------------------------
    // Workout Stats
    // -------------------------------------------
    public static class WorkoutStats {
        private static final String ATHLETE_VERB = "athleteVerb";
        private static final String ATHLETE_TYPE = "athleteType";
        private static final String WEEKLY = "weekly";
        private static final String MONTHLY = "monthly";

        public String athleteVerb;
        public String athleteType;
        public Weekly weekly;
        public Monthly monthly;

        public WorkoutStats(JSONObject jSONObject) {
            // optString returns "" for a missing key, so these are never null.
            this.athleteVerb = jSONObject.optString(ATHLETE_VERB);
            this.athleteType = jSONObject.optString(ATHLETE_TYPE);

            // Weekly failing here leaves monthly null as well, because both share one try.
            try {
                if (jSONObject.has(WEEKLY)) {
                    this.weekly = new Weekly(jSONObject.getJSONObject(WEEKLY));
                }

                if (jSONObject.has(MONTHLY)) {
                    this.monthly = new Monthly(jSONObject.getJSONObject(MONTHLY));
                }
            } catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        }

        // Weekly Stats
        public static class Weekly {
            private static final String CURRENT = "current";
            private static final String PAST = "past";

            public Current current;
            public Past past;

            /**
             * Same pattern as the outer parser: a non-object "current" throws before "past" is
             * read, leaving past null.
             */
            public Weekly(JSONObject jSONObject) {
                try {
                    if (jSONObject.has(CURRENT)) {
                        this.current = new Current(jSONObject.getJSONObject(CURRENT));
                    }

                    if (jSONObject.has(PAST)) {
                        this.past = new Past(jSONObject.getJSONObject(PAST));
                    }
                } catch (JSONException jSONException) {
                    jSONException.printStackTrace();
                }
            }

            // Weekly Current Stats
            public static class Current {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double atheleteTypeMiles;
                public double athleteOtherTypeMiles;
                /**
                 * Held as an int here, while PPUserFullProfile keeps the same "workout" key as a
                 * String.
                 */
                public int workout;

                public Current(JSONObject jSONObject) {
                    this.atheleteTypeMiles = jSONObject.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = jSONObject.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    // optInt also accepts numeric strings such as "3", and gives 0 for anything
                    // else.
                    this.workout = jSONObject.optInt(WORKOUT);
                }
            }

            // Weekly Past Stats
            public static class Past {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double atheleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Past(JSONObject jSONObject) {
                    this.atheleteTypeMiles = jSONObject.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = jSONObject.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = jSONObject.optInt(WORKOUT);
                }
            }
        }

        // Monthly Stats
        public static class Monthly {
            private static final String CURRENT = "current";
            private static final String PAST = "past";

            public Current current;
            public Past past;

            /**
             * Same structure and failure behaviour as Weekly, with its own nested Current and Past
             * classes.
             */
            public Monthly(JSONObject jSONObject) {
                try {
                    if (jSONObject.has(CURRENT)) {
                        this.current = new Current(jSONObject.getJSONObject(CURRENT));
                    }

                    if (jSONObject.has(PAST)) {
                        this.past = new Past(jSONObject.getJSONObject(PAST));
                    }
                } catch (JSONException jSONException) {
                    jSONException.printStackTrace();
                }
            }

            // Monthly Current Stats
            public static class Current {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double atheleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Current(JSONObject jSONObject) {
                    this.atheleteTypeMiles = jSONObject.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = jSONObject.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = jSONObject.optInt(WORKOUT);
                }
            }

            // Monthly Past Stats
            public static class Past {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double atheleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Past(JSONObject jSONObject) {
                    this.atheleteTypeMiles = jSONObject.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = jSONObject.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = jSONObject.optInt(WORKOUT);
                }
            }
        }
    }

    // -------------------------------------------
    // Company Stats
    // -------------------------------------------
    public static class CompanyStats {
        private static final String PERSONAL = "personal";
        private static final String TOTAL = "total";

        public double personal;
        public double total;

        /**
         * Both values default to 0 when missing or not numeric, so a missing "total" cannot be
         * told apart from a real zero.
         */
        public CompanyStats(JSONObject jSONObject) {
            this.personal = jSONObject.optDouble(PERSONAL, 0);
            this.total = jSONObject.optDouble(TOTAL, 0);
        }
    }
}
