/*
 * Wraps one SharedPreferences file, "runcoach", in static getters and setters with one key
 * constant per value. Each call opens the file through App.getContext, so nothing here works
 * before App.onCreate, and each write is applied asynchronously with apply(). A missing value
 * reads as null for strings and objects, 0 for timestamps, false for flags, "0" for the
 * notifications timestamp and true for audio. App.logout clears the whole file.
 */
package com.melvato.movecoachlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;

/**
 * The app's stored settings and sync state. Timestamps are in seconds, except the step counter
 * check, which is in milliseconds.
 */
public class SharedPrefs {

    /**
     * These key strings are what is stored on the device; renaming one leaves values saved under
     * the old name unread.
     */
    private static final String USER = "user";
    private static final String LAST_USER_TOKEN = "lastUserToken";
    private static final String EVENT_URL = "eventUrl";
    private static final String API_URL = "apiUrl";
    private static final String USER_FULL_PROFILE_TIMESTAMP = "userFullProfileTimestamp";
    private static final String USER_FULL_STATS_TIMESTAMP = "userFullStatsTimestamp";
    private static final String WORKOUTS_TIMESTAMP = "workoutsTimestamp";
    private static final String DELETED_WORKOUT_TIMESTAMP = "deletedWorkoutTimestamp";
    private static final String FITNESS_LEVEL_CHECK_TIMESTAMP = "fitnessLevelCheckTimestamp";
    private static final String SUBSCRIPTION_CHECK_TIMESTAMP = "subscriptionCheckTimestamp";
    private static final String LAST_STEP_COUNTER_CHECK_TIMESTAMP = "lastStepCounterCheckTimestamp";
    private static final String LAST_GOOGLE_FIT_CHECK_TIMESTAMP = "lastGoogleFitCheckTimestamp";
    private static final String FOLLOWER_SUMMARY_TIMESTAMP = "followerSummaryTimestamp";
    private static final String NOTIFICATIONS_SUMMARY_TIMESTAMP = "notificationsSummaryTimestamp";
    private static final String HAS_REGISTERED_FIREBASE_TOKEN_ONCE = "hasRegisteredFirebaseTokenOnce";
    private static final String UNREGISTERED_FIREBASE_TOKEN = "unregisteredFirebaseToken";
    private static final String GOOGLE_FIT_INITIAL_SYNC = "googleFitInitialSync";
    private static final String LAST_PURCHASE = "lastPurchase";
    private static final String LAST_ACTIVITY_DATE = "lastActivityDate";
    private static final String ENABLE_AUDIO = "enableAudio";

    /**
     * Package-private so App.logout can clear the file; every accessor below goes through it.
     */
    static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("runcoach", Context.MODE_PRIVATE);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static UserProfile getUser() {
        String json = prefs().getString(USER, null);
        // Rebuilt with the UserProfile(String) constructor from the toString text that setUser
        // stored, so the two must round-trip.
        return json == null ? null : new UserProfile(json);
    }

    public static void setUser(UserProfile user) {
        // A null user stores null, which SharedPreferences treats as removing the key, so getUser
        // then returns null.
        prefs().edit().putString(USER, user == null ? null : user.toString()).apply();
    }

    /** The API token that App.storeAPIToken stored, or null. */
    public static String getLastUserToken() {
        return prefs().getString(LAST_USER_TOKEN, null);
    }

    static void setLastUserToken(String token) {
        // Package-private: only this package writes the token; null removes it.
        prefs().edit().putString(LAST_USER_TOKEN, token).apply();
    }

    public static String getEventUrl() {
        return prefs().getString(EVENT_URL, null);
    }

    public static void setEventUrl(String url) {
        prefs().edit().putString(EVENT_URL, url).apply();
    }

    public static String getApiUrl() {
        return prefs().getString(API_URL, null);
    }

    public static void setApiUrl(String url) {
        prefs().edit().putString(API_URL, url).apply();
    }

    public static long getUserFullProfileTimestamp() {
        // 0 when never stored.
        return prefs().getLong(USER_FULL_PROFILE_TIMESTAMP, 0);
    }

    public static void setUserFullProfileTimestamp(long seconds) {
        prefs().edit().putLong(USER_FULL_PROFILE_TIMESTAMP, seconds).apply();
    }

    public static long getUserFullStatsTimestamp() {
        return prefs().getLong(USER_FULL_STATS_TIMESTAMP, 0);
    }

    public static void setUserFullStatsTimestamp(long seconds) {
        prefs().edit().putLong(USER_FULL_STATS_TIMESTAMP, seconds).apply();
    }

    public static long getWorkoutsTimestamp() {
        return prefs().getLong(WORKOUTS_TIMESTAMP, 0);
    }

    public static void setWorkoutsTimestamp(long seconds) {
        prefs().edit().putLong(WORKOUTS_TIMESTAMP, seconds).apply();
    }

    public static long getDeletedWorkoutTimestamp() {
        // Like the other timestamps, 0 when never stored.
        return prefs().getLong(DELETED_WORKOUT_TIMESTAMP, 0);
    }

    public static void setDeletedWorkoutTimestamp(long value) {
        prefs().edit().putLong(DELETED_WORKOUT_TIMESTAMP, value).apply();
    }

    public static long getFitnessLevelCheckTimestamp() {
        return prefs().getLong(FITNESS_LEVEL_CHECK_TIMESTAMP, 0);
    }

    public static void setFitnessLevelCheckTimestamp(long value) {
        prefs().edit().putLong(FITNESS_LEVEL_CHECK_TIMESTAMP, value).apply();
    }

    public static long getSubscriptionCheckTimestamp() {
        return prefs().getLong(SUBSCRIPTION_CHECK_TIMESTAMP, 0);
    }

    public static void setSubscriptionCheckTimestamp(long value) {
        prefs().edit().putLong(SUBSCRIPTION_CHECK_TIMESTAMP, value).apply();
    }

    /** Milliseconds. */
    public static long getLastStepCounterCheckTimestamp() {
        // 0 when never stored.
        return prefs().getLong(LAST_STEP_COUNTER_CHECK_TIMESTAMP, 0);
    }

    public static void setLastStepCounterCheckTimestamp(long value) {
        prefs().edit().putLong(LAST_STEP_COUNTER_CHECK_TIMESTAMP, value).apply();
    }

    public static long getLastGoogleFitCheckTimestamp() {
        return prefs().getLong(LAST_GOOGLE_FIT_CHECK_TIMESTAMP, 0);
    }

    public static void setLastGoogleFitCheckTimestamp(long value) {
        prefs().edit().putLong(LAST_GOOGLE_FIT_CHECK_TIMESTAMP, value).apply();
    }

    public static long getFollowerSummaryTimestamp() {
        return prefs().getLong(FOLLOWER_SUMMARY_TIMESTAMP, 0);
    }

    public static void setFollowerSummaryTimestamp(long value) {
        prefs().edit().putLong(FOLLOWER_SUMMARY_TIMESTAMP, value).apply();
    }

    /** Seconds, as text: FetchNotifications takes it as it is. */
    public static String getNotificationsSummaryTimestamp() {
        // Defaults to the text "0" rather than null, so callers always get a value to send.
        return prefs().getString(NOTIFICATIONS_SUMMARY_TIMESTAMP, "0");
    }

    public static void setNotificationsSummaryTimestamp(String value) {
        prefs().edit().putString(NOTIFICATIONS_SUMMARY_TIMESTAMP, value).apply();
    }

    public static boolean getHasRegisteredFirebaseTokenOnce() {
        return prefs().getBoolean(HAS_REGISTERED_FIREBASE_TOKEN_ONCE, false);
    }

    public static void setHasRegisteredFirebaseTokenOnce(boolean registered) {
        prefs().edit().putBoolean(HAS_REGISTERED_FIREBASE_TOKEN_ONCE, registered).apply();
    }

    /** A Firebase token not yet posted to the server, or null. */
    public static String getUnregisteredFirebaseToken() {
        // null when nothing is pending.
        return prefs().getString(UNREGISTERED_FIREBASE_TOKEN, null);
    }

    public static void setUnregisteredFirebaseToken(String token) {
        // null removes the key.
        prefs().edit().putString(UNREGISTERED_FIREBASE_TOKEN, token).apply();
    }

    public static boolean getHasGoogleFitInitialSync() {
        return prefs().getBoolean(GOOGLE_FIT_INITIAL_SYNC, false);
    }

    public static void setGoogleFitInitialSync(boolean synced) {
        prefs().edit().putBoolean(GOOGLE_FIT_INITIAL_SYNC, synced).apply();
    }

    /** The purchase that the server has not yet accepted, or null. */
    public static Purchase getLastPurchase() {
        // The stored text is the receipt written by setLastPurchase with toJsonReceipt.
        String json = prefs().getString(LAST_PURCHASE, null);
        if (json == null) {
            return null;
        }
        JsonObject receipt = JsonParser.parseString(json).getAsJsonObject();
        try {
            // Only itemType, originalJson and signature are read back; Purchase derives the
            // product and token from originalJson again.
            return new Purchase(SafeJsonObject.getString(receipt, "itemType"),
                    SafeJsonObject.getString(receipt, "originalJson"),
                    SafeJsonObject.getString(receipt, "signature"));
        } catch (JSONException e) {
            // Thrown when originalJson does not parse, which is handled the same as no stored
            // purchase.
            return null;
        }
    }

    public static void setLastPurchase(Purchase purchase) {
        // purchase must not be null; use clearLastPurchase to forget it.
        prefs().edit().putString(LAST_PURCHASE, purchase.toJsonReceipt().toString()).apply();
    }

    public static void clearLastPurchase() {
        prefs().edit().remove(LAST_PURCHASE).apply();
    }

    public static void lastActivityDate(String date) {
        // Stores the date text exactly as given.
        prefs().edit().putString(LAST_ACTIVITY_DATE, date).apply();
    }

    public static boolean enableAudio() {
        // Audio is on until it is turned off.
        return prefs().getBoolean(ENABLE_AUDIO, true);
    }

    public static void enableAudio(boolean enabled) {
        prefs().edit().putBoolean(ENABLE_AUDIO, enabled).apply();
    }
}
