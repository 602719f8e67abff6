/*
 * Parses a stats response with org.json into optional sub-objects for person totals, workout
 * activity, company figures and a milestone schedule. Each sub-object is built only when its key
 * is present, so absent sections stay null. Nested constructors read scalar values with opt calls
 * that fall back to defaults, while object lookups go through getJSONObject inside try blocks that
 * log or print a JSONException and stop there. The workout section is split into weekly and
 * monthly parts, each with current and past buckets holding the same three values.
 */
package com.melvato.movecoachlib.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PPUserFullStats {
    public static final String TAG = "PPUserFullStats";

    /**
     * Top-level keys checked with has before each sub-object is built.
     */
    private static final String PERSON_STATS = "personStats";
    private static final String WORKOUT_STATS = "workoutStats";
    private static final String COMPANY_STATS = "companyStats";
    private static final String MILESTONE_SCHEDULE = "milestoneSchedule";

    public PersonStats personStats;
    public WorkoutStats workoutStats;
    public CompanyStats companyStats;
    public MilestoneSchedule milestoneSchedule;

    /**
     * Sections are read in a fixed order; if getJSONObject throws because a key holds a
     * non-object, the catch leaves that section and every later one null while earlier ones stay
     * set.
     */
    public PPUserFullStats(JSONObject json) {
        try {
            if (json.has(PERSON_STATS)) {
                this.personStats = new PersonStats(json.getJSONObject(PERSON_STATS));
            }
            if (json.has(WORKOUT_STATS)) {
                this.workoutStats = new WorkoutStats(json.getJSONObject(WORKOUT_STATS));
            }
            if (json.has(COMPANY_STATS)) {
                this.companyStats = new CompanyStats(json.getJSONObject(COMPANY_STATS));
            }
            if (json.has(MILESTONE_SCHEDULE)) {
                this.milestoneSchedule = new MilestoneSchedule(json.getJSONObject(MILESTONE_SCHEDULE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error parsing PPUserFullStats: " + e.getMessage());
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

        /**
         * Every value uses an opt call, so missing or non-numeric keys give 0 instead of throwing
         * and this constructor never fails on content.
         */
        public PersonStats(JSONObject json) {
            this.workouts = json.optInt(WORKOUTS);
            this.walkMiles = json.optDouble(WALK_MILES, 0);
            this.runMiles = json.optDouble(RUN_MILES, 0.00);
            this.swimMiles = json.optDouble(SWIM_MILES, 0.00);
            this.bikeMiles = json.optDouble(BIKE_MILES, 0.00);
            this.steppedMiles = json.optDouble(STEPPED_MILES, 0.00);
            this.lbs = json.optDouble(LBS, 0.00);
            // Read as an int but stored in a double field, so a fractional value such as 2.5 is
            // truncated to 2 before widening.
            this.milestones = json.optInt(MILESTONES);
            this.totalDistance = json.optDouble(TOTAL_DISTANCE, 0.00);
            this.points = json.optDouble(POINTS, 0.00);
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

        /**
         * Strings fall back to "" through optString when absent, while the weekly and monthly
         * parts stay null when absent.
         */
        public WorkoutStats(JSONObject json) {
            this.athleteVerb = json.optString(ATHLETE_VERB);
            this.athleteType = json.optString(ATHLETE_TYPE);

            // A non-object weekly value throws before monthly is checked, leaving monthly null
            // too.
            try {
                if (json.has(WEEKLY)) {
                    this.weekly = new Weekly(json.getJSONObject(WEEKLY));
                }

                if (json.has(MONTHLY)) {
                    this.monthly = new Monthly(json.getJSONObject(MONTHLY));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Weekly Stats
        public static class Weekly {
            private static final String CURRENT = "current";
            private static final String PAST = "past";

            public Current current;
            public Past past;

            /**
             * Same pattern as the top level: current is built before past, so a bad current value
             * also leaves past null.
             */
            public Weekly(JSONObject json) {
                try {
                    if (json.has(CURRENT)) {
                        this.current = new Current(json.getJSONObject(CURRENT));
                    }

                    if (json.has(PAST)) {
                        this.past = new Past(json.getJSONObject(PAST));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Weekly Current Stats
            public static class Current {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double athleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                /**
                 * Only the workout count is an int; both mile totals default to 0 when missing.
                 */
                public Current(JSONObject json) {
                    this.athleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = json.optInt(WORKOUT);
                }
            }

            // Weekly Past Stats
            public static class Past {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double athleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Past(JSONObject json) {
                    this.athleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = json.optInt(WORKOUT);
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
             * Mirrors Weekly key for key, with its own nested Current and Past types of identical
             * shape.
             */
            public Monthly(JSONObject json) {
                try {
                    if (json.has(CURRENT)) {
                        this.current = new Current(json.getJSONObject(CURRENT));
                    }

                    if (json.has(PAST)) {
                        this.past = new Past(json.getJSONObject(PAST));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Monthly Current Stats
            public static class Current {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double athleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Current(JSONObject json) {
                    this.athleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = json.optInt(WORKOUT);
                }
            }

            // Monthly Past Stats
            public static class Past {
                private static final String ATHLETE_TYPE_MILES = "athleteTypeMiles";
                private static final String ATHLETE_OTHER_TYPE_MILES = "athleteOtherTypeMiles";
                private static final String WORKOUT = "workout";

                public double athleteTypeMiles;
                public double athleteOtherTypeMiles;
                public int workout;

                public Past(JSONObject json) {
                    this.athleteTypeMiles = json.optDouble(ATHLETE_TYPE_MILES, 0);
                    this.athleteOtherTypeMiles = json.optDouble(ATHLETE_OTHER_TYPE_MILES, 0);
                    this.workout = json.optInt(WORKOUT);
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
         * Both values default to 0 when absent, so a zero cannot be told apart from a missing key.
         */
        public CompanyStats(JSONObject json) {
            this.personal = json.optDouble(PERSONAL, 0);
            this.total = json.optDouble(TOTAL, 0);
        }
    }
}
