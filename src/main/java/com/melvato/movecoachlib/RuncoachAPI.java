/*
 * Holds the response keys and token-error code of the app's web API, and builds URL templates for
 * the web pages shown in the app. Each template starts with the event base URL from
 * RuncoachRestAdapter and leaves %s placeholders to be filled with String.format.
 */
package com.melvato.movecoachlib;

public class RuncoachAPI {

    /**
     * Value of the code field that marks a token error.
     */
    public static final int API_CODE_TOKEN_ERROR = 91;
    public static final String API_CODE_KEY = "code";
    public static final String API_MESSAGE_KEY = "message";
    public static final String API_MESSAGE_TITLE_KEY = "messageTitle";
    public static final String API_RESPONSE_KEY = "response";
    public static final String API_STATUS_KEY = "status";

    /**
     * Channel links for the two app variants.
     */
    public static final String MOVECOACH_YOUTUBE_URL = "https://www.youtube.com/channel/UCeNkZCHGn_6gJsYoxzAj5eg";
    public static final String RUNCOACH_YOUTUBE_URL = "https://www.youtube.com/user/melvato";

    /**
     * Returns a string for the event url to use for app API calls.
     */
    public static String getEventBaseUrl() {
        // Resolved on every call, so a change to the adapter's event URL applies to every template
        // built after it.
        return RuncoachRestAdapter.getInstance().getEventUrlToUse();
    }

    public static String getFullScheduleUrl() {
        // One placeholder, the athlete id. For example, String.format(getFullScheduleUrl(), 42)
        // ends with fullSchedule.php?athleteID=42&vsrc=app.
        return getEventBaseUrl() + "plusplus/fullSchedule.php?athleteID=%s&vsrc=app";
    }

    public static String getRecalculateScheduleUrlNew() {
        // Two placeholders, filled in order: athlete id, then v02id.
        return getEventBaseUrl() + "/plusplus/recalculatePopup.php?athleteID=%s&vsrc=app&v02id=%s";
    }
    public static String getRestartScheduleUrl() {
        return getEventBaseUrl() + "plusplus/restartSchedule.php?athleteID=%s&vsrc=app";
    }
    public static String getAddInactivityUrl() {
        return getEventBaseUrl() + "plusplus/inactivityPopup.php?athleteID=%s&vsrc=app";
    }
    public static String getAddGoalUrl() {
        return getEventBaseUrl() + "plusplus/goalPopup.php?athleteID=%s&vsrc=app";
    }
    public static String getEditGoalUrl() {
        return getEventBaseUrl() + "plusplus/goalPopup.php?athleteID=%s&vsrc=app&goalID=%s";
    }
    public static String getAddRaceUrl() {
        return getEventBaseUrl() + "plusplus/racePopup.php?athleteID=%s&vsrc=app&updatedFitnessLevel=1";
    }
    public static String getEditRaceUrl() {
        return getEventBaseUrl() + "plusplus/racePopup.php?athleteID=%s&vsrc=app&raceID=%s&updatedFitnessLevel=1";
    }

    public static String getAddEditWorkoutUrl() {
        // Five placeholders, in order: athlete id, date, status, activity and id. String.format
        // fills them positionally, so callers must pass the arguments in this order.
        return getEventBaseUrl() + "plusplus/trainingPlusPlusAddEditWorkout.php?athleteID=%s&date=%s&status=%s&activity=%s&id=%s&vsrc=app&updatedFitnessLevel=1";
    }

    public static String getLoginUrl() {
        // No placeholders. Along with getPointsInfoUrl and getBlogUrl, it is one of only three
        // templates here without an athlete id.
        return getEventBaseUrl() + "plusplus/landingPage.php?vsrc=app&v=1";
    }

    public static String getAccountSettingsUrl() {
        return getEventBaseUrl() + "plusplus/accountSettings.php?athleteID=%s&vsrc=app";
    }

    public static String getScheduleHistoryUrl() {
        return getEventBaseUrl() + "plusplus/scheduleSettings.php?athleteID=%s&vsrc=app";
    }

    public static String getSyncDeviceUrl() {
        return getEventBaseUrl() + "plusplus/syncDevice.php?athleteID=%s&vsrc=app&v=1";
    }

    public static String getMilestonesUrl() {
        return getEventBaseUrl() + "plusplus/achievements.php?athleteID=%s&vsrc=app&update=1";
    }

    public static String getPointsInfoUrl() {
        return getEventBaseUrl() + "/plusplus/pointsInfo.php?vsrc=app";
    }

    public static String getBlogUrl() {
        return getEventBaseUrl() + "/blog";
    }
}
