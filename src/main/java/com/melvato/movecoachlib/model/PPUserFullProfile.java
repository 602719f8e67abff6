/*
 * Builds a single athlete profile model from a combined server response whose top-level sections
 * are profile, stats, awards, goals, subscriptions, teams, workouts and personalBests, each
 * holding its payload under "response" (goals uses "goalRace" and "pastRace" instead). newInstance
 * reads the sections in that order, and any section or nested object that is absent is skipped,
 * leaving the field defaults in place. When a subscriptions section is present the method returns
 * right after it, so teams, workouts and personal bests stay empty. The getters then turn the
 * parsed goal and subscription into names, flags and epoch-second timestamps.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fields are public and filled directly by newInstance; the nested static classes below are the
 * item types of its lists and goal.
 */
public class PPUserFullProfile {

    /**
     * Empty-string defaults are what callers see when the profile or stats section is missing from
     * the response.
     */
    public String firstName = "";
    public String lastName = "";
    public String image = "";
    public String displayUnits = "";
    public String athleteType = "";
    public String activeSince = "";
    public String athleteVerb = "";

    /**
     * Current and past buckets for week and month are set only when the matching
     * stats.response.weekly or monthly.current or past object exists; otherwise they stay at 0 and
     * "".
     */
    public double weeklyCurrentMiles = 0;
    public double weeklyCurrentOtherMiles = 0;
    public String weeklyCurrentWorkouts = "";

    public double weeklyPastMiles = 0;
    public double weeklyPastOtherMiles = 0;
    public String weeklyPastWorkouts = "";

    public double monthlyCurrentMiles = 0;
    public double monthlyCurrentOtherMiles = 0;
    public String monthlyCurrentWorkouts = "";

    public double monthlyPastMiles = 0;
    public double monthlyPastOtherMiles = 0;
    public String monthlyPastWorkouts = "";

    public String showprofile = "";
    public GoalRace goal = null;
    /**
     * Lists start empty rather than null, so callers can iterate them even when a section is
     * absent or the early return skips it.
     */
    public ArrayList<Award> awards = new ArrayList<>();
    public ArrayList<Team> teams = new ArrayList<>();
    public ArrayList<PastRace> pastRaces = new ArrayList<>();
    public ArrayList<WorkoutBrief> workouts = new ArrayList<>();

    public String follow = "";

    public ArrayList<PersonalBest> personalBests = new ArrayList<>();
    public String vvo2 = "";

    public String guid = "";
    /**
     * Unlike the fields above these default to null and only become non-null once profile.response
     * is present, then each read passes "" as the fallback.
     */
    public String athleteId;
    public String location;
    public String email;
    public String registrationSource;
    public String deviceSync;
    public String coachFullName;
    public String coachImage;
    public String coachName;

    /**
     * Parses each section independently, so one missing section does not stop the others, except
     * that a present subscriptions section ends parsing early. Workout parsing also writes the
     * first workout's date to SharedPrefs as a side effect.
     */
    public static PPUserFullProfile newInstance(SafeJsonObject response) {
        PPUserFullProfile r = new PPUserFullProfile();

        final SafeJsonObject profile = response.getSafeJsonObject("profile");

        if (profile != null) {
            SafeJsonObject res = profile.getSafeJsonObject("response");
            if (res != null) {
                r.firstName = res.getString("First");
                r.lastName = res.getString("Last");
                r.image = res.getString("Image");
                r.displayUnits = res.getString("displayUnits");
                r.athleteType = res.getString("athleteType");
                r.activeSince = res.getString("activeSince");
                r.showprofile = res.getString("showprofile");
                // This is the only profile read that passes "notAllowed" as its fallback.
                r.follow = res.getString("follow", "notAllowed");

                r.athleteId = res.getString("uid", "");
                r.location = res.getString("Location", "");
                r.email = res.getString("Email", "");
                r.deviceSync = res.getString("serviceSynced", "");
                r.registrationSource = res.getString("registrationSource", "");
                r.coachFullName = res.getString("coachFullName", "");
                r.coachImage = res.getString("coachImage", "");
                r.coachName = res.getString("coachName", "");

                // The Vo2 value sits one level deeper, under profile.response.paceBased.
                SafeJsonObject paceBased = res.getSafeJsonObject("paceBased");
                if (paceBased != null) {
                    r.vvo2 = paceBased.getString("Vo2", "");
                }

            }
        }

        final SafeJsonObject stats = response.getSafeJsonObject("stats");
        if (stats != null) {
            SafeJsonObject res = stats.getSafeJsonObject("response");
            if (res != null) {
                // The verb comes from the stats section, not from the profile section where
                // athleteType is read.
                r.athleteVerb = res.getString("athlete_verb");


                SafeJsonObject weekly = res.getSafeJsonObject("weekly");
                if (weekly != null) {
                    SafeJsonObject current = weekly.getSafeJsonObject("current");
                    if (current != null) {
                        r.weeklyCurrentMiles = current.getDouble("athleteTypeMiles");
                        r.weeklyCurrentOtherMiles = current.getDouble("athleteOtherTypeMiles");
                        r.weeklyCurrentWorkouts = current.getString("workout");
                    }

                    SafeJsonObject past = weekly.getSafeJsonObject("past");
                    if (past != null) {
                        r.weeklyPastMiles = past.getDouble("athleteTypeMiles");
                        r.weeklyPastOtherMiles = past.getDouble("athleteOtherTypeMiles");
                        r.weeklyPastWorkouts = past.getString("workout");
                    }
                }

                SafeJsonObject monthly = res.getSafeJsonObject("monthly");
                if (monthly != null) {
                    SafeJsonObject current = monthly.getSafeJsonObject("current");
                    if (current != null) {
                        r.monthlyCurrentMiles = current.getDouble("athleteTypeMiles");
                        r.monthlyCurrentOtherMiles = current.getDouble("athleteOtherTypeMiles");
                        r.monthlyCurrentWorkouts = current.getString("workout");
                    }

                    SafeJsonObject past = monthly.getSafeJsonObject("past");
                    if (past != null) {
                        r.monthlyPastMiles = past.getDouble("athleteTypeMiles");
                        r.monthlyPastOtherMiles = past.getDouble("athleteOtherTypeMiles");
                        r.monthlyPastWorkouts = past.getString("workout");
                    }
                }
            }
        }

        final SafeJsonObject awards = response.getSafeJsonObject("awards");
        if (awards != null) {
            JsonArray array = awards.getJsonArray("response");
            if (array != null) {

                // Every element is converted with getAsJsonObject, which in Gson throws
                // IllegalStateException for an element that is not a JSON object, so the whole
                // call fails on such input.
                for (JsonElement elem : array) {
                    SafeJsonObject o = new SafeJsonObject(elem.getAsJsonObject());
                    Award item = new Award();
                    item.date = o.getString("date");
                    item.image = o.getString("image");
                    item.name = o.getString("name");

                    r.awards.add(item);
                }
            }
        }

        final SafeJsonObject goals = response.getSafeJsonObject("goals");

        if (goals != null) {
            JsonArray goalRace = goals.getJsonArray("goalRace");

            // Only the first goalRace entry is used; a second entry is ignored and an empty array
            // leaves goal null.
            if (goalRace != null && goalRace.size() > 0) {
                SafeJsonObject o = new SafeJsonObject(goalRace.get(0).getAsJsonObject());
                GoalRace item = new GoalRace();
                item.id = o.getString("id");
                item.targetText = o.getString("targetText");
                item.targetState = o.getString("targetState");
                item.countDown = o.getString("countDown");
                item.name = o.getString("name");
                item.distance = o.getString("distance");
                item.date = o.getString("date");
                item.dateFormatted = o.getString("dateFormatted");

                r.goal = item;
            }

            JsonArray pastRace = goals.getJsonArray("pastRace");
            if (pastRace != null) {
                for (JsonElement elem : pastRace) {
                    SafeJsonObject o = new SafeJsonObject(elem.getAsJsonObject());
                    PastRace item = new PastRace();

                    item.id = o.getString("id");
                    item.name = o.getString("name");
                    item.distance = o.getString("distance");
                    item.date = o.getString("date");
                    item.dateFormatted = o.getString("dateFormatted");
                    // Time is read as an int while the formatted time is kept separately as the
                    // display string.
                    item.time = o.getInt("time");
                    item.timeFormatted = o.getString("timeFormatted");
                    item.goal = o.getString("goal");
                    item.vo2 = o.getDouble("vo2");
                    item.pace = o.getString("pace");
                    item.medalUrl = o.getString("medalUrl");

                    r.pastRaces.add(item);
                }
            }
        }

        // Subscriptions
        final SafeJsonObject subscriptions = response.getSafeJsonObject("subscriptions");
        // Reaching here with a subscriptions section returns before teams, workouts and personal
        // bests, even when its response object is missing and subscription stays null.
        if (subscriptions != null) {

            JsonObject res = subscriptions.getJsonObject("response");
            if (res != null) {
                // Gson binds the keys of the response object onto UserSubscription's fields by
                // name.
                Gson gson = new Gson();
                r.subscription = gson.fromJson(res, UserSubscription.class);
            }

            return r;
        }

        // If no subscription -- run teams and workouts instead
        final SafeJsonObject teams = response.getSafeJsonObject("teams");
        if (teams != null) {
            JsonArray array = teams.getJsonArray("response");
            if (array != null) {
                for (JsonElement elem : array) {
                    SafeJsonObject o = new SafeJsonObject(elem.getAsJsonObject());
                    Team item = new Team();
                    item.name = o.getString("name");
                    item.image = o.getString("image");
                    item.miles = o.getDouble("miles");
                    item.km = o.getDouble("km");

                    r.teams.add(item);
                }
            }
        }

        final SafeJsonObject workouts = response.getSafeJsonObject("workouts");
        if (workouts != null) {
            final JsonArray array = workouts.getJsonArray("response");
            if (array != null) {
                for (JsonElement elem : array) {
                    SafeJsonObject o = new SafeJsonObject(elem.getAsJsonObject());
                    WorkoutBrief item = new WorkoutBrief();

                    item.id = o.getString("logID");
                    item.workoutType = o.getString("wo_type");
                    item.workoutTypeName = o.getString("WoTypeName");
                    item.source = o.getString("source");
                    item.time = o.getInt("time");
                    item.timeFormatted = o.getString("timeFormatted");
                    // The server's mile figure is converted to meters, so 2 miles becomes 2 times
                    // MeasureUtils.METERS_PER_MILE; pace() later divides by this value.
                    item.meters = o.getDouble("miles") * MeasureUtils.METERS_PER_MILE;
                    item.date = o.getString("log_date");
                    item.dateFormatted = o.getString("log_date_pretty");

                    r.workouts.add(item);

                    // The size check fires only for the first array element, so the stored date is
                    // that of the first workout in server order.
                    if (r.workouts.size() == 1) {
                        // Save last activity date
                        SharedPrefs.lastActivityDate(item.date);
                    }
                }
            }
        }

        final SafeJsonObject pbs = response.getSafeJsonObject("personalBests");
        if (pbs != null) {
            final JsonArray array = pbs.getJsonArray("response");
            if (array != null) {
                for (JsonElement elem : array) {
                    SafeJsonObject o = new SafeJsonObject(elem.getAsJsonObject());
                    PersonalBest item = new PersonalBest();

                    item.distanceName = o.getString("distanceName");
                    item.raceDate = o.getString("raceDate");
                    item.raceDateFormat = o.getString("raceDateFormat");
                    item.raceTime = o.getString("raceTime");
                    item.raceName = o.getString("raceName");

                    r.personalBests.add(item);
                }
            }
        }

        return r;
    }

    /**
     * Joins with one space, so two empty names give a single space rather than an empty string.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    /**
     * Returns seconds since the epoch only while premium reports free days remaining above 0; the
     * same date as getPremiumEndDate is used, copied first into premium.freeTrialEndDate.
     */
    public long getFreeTrialEndDate() {
        if (this.subscription != null
                && this.subscription.premium != null
                && this.subscription.premium.freeDaysRemaining > 0) {
            this.subscription.premium.freeTrialEndDate = subscription.manageCell.endDate;
            return convertToTimestamp(this.subscription.premium.freeTrialEndDate);
        } else
            return 0;
    }

    /**
     * Parses a yyyy-MM-dd date in the default time zone and returns whole seconds; null,
     * unparsable or null-parsed input gives 0, so callers cannot tell a failure from the epoch.
     */
    private long convertToTimestamp(String freeTrialEndDate) {

        if (freeTrialEndDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date1 = format.parse(freeTrialEndDate);
                if (date1 != null) {
                    // Integer division truncates, so 1,700,000,000,999 ms becomes 1,700,000,000 s.
                    return date1.getTime() / 1000;
                } else return 0;
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        } else
            return 0;
    }

    /**
     * Requires only subscription and premium to be non-null, then reads manageCell.endDate,
     * whether or not a trial is running.
     */
    public long getPremiumEndDate() {
        if (this.subscription != null
                && this.subscription.premium != null) {
            return convertToTimestamp(this.subscription.manageCell.endDate);
        }
        return 0;
    }

    public String getGoalName() {
        if (this.goal != null) {
            return this.goal.name;
        }
        return null;
    }

    /**
     * Returns false when no subscription was parsed, which includes every response without a
     * subscriptions section.
     */
    public boolean getPremiumUser() {
        if (this.subscription != null && this.subscription.premium != null) {
            return this.subscription.premium.isValidPremiumUser;
        }
        return false;
    }

    public String getSubscription() {
        if (this.subscription != null && this.subscription.billing != null) {
            return this.subscription.billing.subscriptionName;
        }
        return null;
    }

    /**
     * Converts the goal race's raw date string, not dateFormatted, so it must be in yyyy-MM-dd
     * form to yield a non-zero value.
     */
    public long getGoalDate() {
        if (this.goal != null) {
            return convertToTimestamp(this.goal.date);
        }
        return 0;
    }

    /**
     * Exact, case-sensitive comparison, so any other units text, including "", means imperial.
     */
    public boolean useMetric() {
        return displayUnits.equals("Kilometers");
    }

    /**
     * Set only through Gson in newInstance and read only by the getters above.
     */
    private UserSubscription subscription;

    static public class Award {
        public String date = "";
        public String image = "";
        public String name = "";
    }

    /**
     * Shared fields for both the upcoming goal race and completed past races.
     */
    static public class Race {
        public String id = "";
        public String name = "";
        public String distance = "";
        public String date = "";
        public String dateFormatted = "";
    }

    static public class GoalRace extends Race {
        public String targetText = "";
        public String targetState = "";
        public String countDown = "";
    }

    static public class PastRace extends Race {
        public int time = 0;
        public String timeFormatted = "";
        public String goal = "";
        public double vo2;
        public String pace = "";
        public String medalUrl = "";
    }

    static public class WorkoutBrief {
        public String id = "";
        public String workoutType = "";
        public String workoutTypeName = "";
        public int time = 0;
        public String timeFormatted = "";
        public double meters = 0;
        public String date = "";
        public String dateFormatted = "";
        public String source = "";

        /**
         * Returns time per 1000 meters, with 0 when no distance was parsed; for example time 1800
         * over 5000 meters gives 1800 / 5000 * 1000 = 360. The int time is promoted to double, so
         * the division is not truncated.
         */
        public double pace() {
            if (meters != 0.0) {
                return (time / meters) * 1000;
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Both distance units are stored as the server sends them; neither is derived from the other.
     */
    static public class Team {
        public String name = "";
        public String image = "";
        public double miles = 0.0;
        public double km = 0.0;
    }
}
