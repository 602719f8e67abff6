/*
 * Reports named app events to the server without waiting for or checking the outcome. Each call
 * builds the API from the rest adapter's new-API Retrofit instance. It sends the event name, the
 * source "Android", the app version and an optional challenge id. The request is subscribed on the
 * io scheduler and observed on the main thread, and both the response and any error are ignored.
 * The string constants are the event names callers pass in; SendEmailInvite, for example, sends
 * INVITE_FRIEND.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

public class TrackActionTaken {
    private static final String SOURCE = "Android";

    /**
     * Each value is sent exactly as written, so changing one changes what is sent for that event.
     */
    public static final String FOREGROUND = "foreground";
    public static final String BACKGROUND = "background";
    public static final String FREEWORKOUT = "freeWorkout";
    public static final String HAMBURGER_MENU = "hamburgerMenu";
    public static final String PROFILE_DISPLAY = "profileDisplay";
    public static final String COMBINED_NOTIFICATIONS = "combinedNotifications";
    public static final String CUSTOM_CHALLENGE = "customChallenge";
    public static final String INDIVIDUAL_RESULTS = "individualResults";
    public static final String CUSTOM_CHALLENGE_DETAILS = "customChallengeDetails";
    public static final String EXPAND_ASSIGNMENT = "expandAssignment";
    public static final String BLOG = "blog";
    public static final String VIDEO = "video";
    public static final String WORKOUT_SUMMARY = "workoutSummary";
    public static final String LOGWORKOUT = "logWorkout";
    public static final String EXPAND_TODAY_ASSIGNMENT = "expandTodayAssignment";
    public static final String COMPANY_ALL_MEMBERS = "companyAllMembers";
    public static final String COMPANY_LATEST_ACHIEVEMENTS = "companyLatestAchievements";
    public static final String COMPANY_OFFICE_RESULTS = "companyOfficeResults";
    public static final String COMPANY_LEADERBOARD = "companyLeaderboard";
    public static final String OFFICE_LEADERBOARD = "officeLeaderboard";
    public static final String EXEC_RESULTS_LEADERBOARD = "execResultsLeaderboard";
    public static final String OFFICE_RESULTS_LEADERBOARD = "officeResultsLeaderboard";
    public static final String INDIVIDUAL_RESULTS_LEADERBOARD = "IndividualResultsLeaderboard";
    public static final String HIGH_FIVE = "highFive";
    public static final String CONTACT_COACH = "contactCoach";
    public static final String AUDIO_FEEDBACK = "audioFeedback";
    public static final String LOG_OUT = "logOut";
    public static final String CUSTOM_CHALLENGE_INVITE = "customChallengeInvite";
    public static final String INVITE_FRIEND = "inviteFriend";
    public final static String CREATE_A_CHALLENGE = "createAChallenge";

    /**
     * Sends the event with a null challenge id.
     */
    public static void execute(final String eventName) {
        execute(eventName,null);
    }

    /**
     * Returns at once while the request runs on the io scheduler. The subscription is not kept, so
     * the caller can neither cancel it nor learn whether it worked.
     */
    public static void execute(final String eventName, final String challengeID) {

        RuncoachApiV2 service = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        final Observable<Response<JsonObject>> response = service.userAppScreen(eventName, SOURCE, App.getVersion(), challengeID);
        response
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Response<JsonObject>>() {

                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        //nothing, we don't mind if this fails
                    }
                }, new rx.functions.Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {
                        //nothing, we don't mind if this fails
                    }
                });
    }
}
