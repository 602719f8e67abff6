/*
 * Declares the Retrofit service contract for the coaching backend. Each method maps one HTTP
 * endpoint to an RxJava 1 Observable, and the request runs only when that Observable is
 * subscribed. Retrofit builds the implementation at runtime from these annotations. Relative paths
 * resolve against the base URL of whichever Retrofit instance creates the service, while paths
 * starting with "/" resolve against the host root and drop the base URL's path. Return types come
 * in four shapes: the dto Response wrapper, the LegacyResponse wrapper, raw retrofit2.Response
 * carrying status and headers, and Observable<Void> where only completion or error matters.
 */
package com.melvato.movecoachlib;

import com.melvato.movecoachlib.dto.LegacyResponse;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.FitnessLevel;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.model.TodayPageData;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RuncoachApiV2 {

    /**
     * Both constants begin with "&", so they can only be appended after an existing query string,
     * never as its first parameter.
     */
    String API_DEV_CODE = "&devCode=YOUR_DEV_CODE";
    String API_DEV_KEY = "&devKey=YOUR_DEV_KEY";

    /**
     * Decoding into Response<TodayPageData> is done by the Gson converter installed on the
     * Retrofit instance that creates this service.
     */
    @GET("mobile/today")
    Observable<Response<TodayPageData>> getTodayPage();

    /**
     * Both dates go into the path verbatim apart from Retrofit's percent-encoding, so the caller
     * fixes their format.
     */
    @GET("workout/summary/{startDate}/{endDate}")
    Observable<Response<JsonObject>> getWeeklySummaries(@Path("startDate") String startDate, @Path("endDate") String endDate);

    @GET("subscription")
    Observable<Response<SubscriptionInfo>> getSubscriptionInfo();

    // Retrofit only allows a @Body on DELETE through @HTTP with hasBody
    @HTTP(method = "DELETE", path = "iap", hasBody = true)
    Observable<Void> deleteSubscription(@Body JsonObject appleProduct);

    /**
     * The trailing slash is part of the request path; "challenges" without it would be a different
     * URL to the server.
     */
    @GET("challenges/")
    Observable<Response<ChallengeData>> getChallenges();

    @POST("challenge")
    Observable<Response<Void>> uploadChallenge(@Body JsonObject userChallengeSpec);

    @GET("challenge/types")
    Observable<Response<ChallengeSpec>> getChallengeSpec();

    /**
     * Returning retrofit2.Response means a non-2xx reply is emitted as a value with its status
     * code rather than as onError; only network or conversion failures reach onError.
     */
    @GET("challenge/{id}")
    Observable<retrofit2.Response<JsonObject>> getChallenge(@Path("id") String challengeId);

    @PUT("challenge/{id}/join")
    Observable<Void> joinChallenge(@Path("id") String challengeId);

    @PUT("challenge/{id}/decline")
    Observable<Void> declineChallenge(@Path("id") String challengeId);

    @PUT("challenge/{id}/quit")
    Observable<Void> quitChallenge(@Path("id") String challengeId);

    @DELETE("challenge/{id}")
    Observable<Void> cancelChallenge(@Path("id") String challengeId);

    /**
     * openInvite is sent as a query parameter on an otherwise bodiless PUT, so its int value is
     * the whole update.
     */
    @PUT("challenge/{id}")
    Observable<Void> updateChallengeInviteSetting(@Path("id") String challengeId, @Query("openInvite") int openInvite);

    /**
     * The leading "/" makes this path ignore any path segment in the base URL and hit the host
     * root.
     */
    @GET("/movecoachapi/v3/user/event")
    Observable<retrofit2.Response<JsonObject>> getEventData();

    @GET("notifications/user/?includeChallenges=1")
    Observable<retrofit2.Response<JsonObject>> getNotifications();

    @PUT("notifications/{notificationId}")
    Observable<retrofit2.Response<JsonObject>> setNotificationAsRead(@Path("notificationId") String notificationId);

    @GET("invite/validations")
    Observable<Response<InviteEmailValidation>> getEmailValidations();

    @GET("challenge/{id}/participants/possible")
    Observable<Response<InviteList>> getInviteData(@Path("id") String challengeId,
                                                   @Query("name") String name,
                                                   @Query("isFollower") Integer follower,
                                                   @Query("isFollowing") Integer following,
                                                   @Query("execID") String execId,
                                                   @Query("teamID") String teamId,
                                                   @Query("skip") Integer skip,
                                                   @Query("athleteType") String athleteType);

    /**
     * All ids share a single path segment, so the caller must join them into one string before the
     * call.
     */
    @POST("challenge/{id}/participants/{userIds}")
    Observable<Response<Void>>  inviteUsers(@Path("id") String challengeId, @Path("userIds") String userIds);

    @FormUrlEncoded
    @POST("invite")
    Observable<retrofit2.Response<JsonObject>> postEmailInvite(@Field("email") String email, @Field("challengeID") String challengeID);

    @GET("googlefit/sync")
    Observable<Response<JsonObject>> getGoogleFitRegistration();

    @POST("googlefit/sync/steps")
    Observable<Response<Void>> postGoogleFitData(@Body JsonObject stepsData);

    @GET("android/sync")
    Observable<Response<JsonObject>> getStepCounterRegistration();

    /**
     * PUT and DELETE on the same path register and deregister the sensor; the GET above reads the
     * current state.
     */
    @PUT("android/sync")
    Observable<Response<JsonObject>> registerStepCounterSensor();

    @DELETE("android/sync")
    Observable<Response<JsonObject>> deregisterStepCounterSensor();

    @POST("android/sync/steps")
    Observable<Response<JsonObject>> postStepCounterData(@Body JsonObject stepsData);

    @POST("iap")
    Observable<Response<Void>> postSubscriptionReceipt(@Body JsonObject sipObject);

    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/profile/")
    Observable<retrofit2.Response<JsonObject>> setUserProfile(@Field("showprofile") String showProfile);

    @GET("movecoachapi/v3/user/profile/")
    Observable<retrofit2.Response<JsonObject>> getUserProfile();

    @Multipart
    @POST("mobilePhoto.php?&devKey=YOUR_DEV_KEY&devCode=YOUR_DEV_CODE")
    Observable<retrofit2.Response<JsonObject>> uploadProfilePicture(@Query("token") String token, @Part MultipartBody.Part file);

    @GET("movecoachapi/v3/leaderboard/")
    Observable<retrofit2.Response<JsonObject>> getLeaderboardData();

    /**
     * execId fills the last path segment; the fixed "1" before it is sent unchanged on every call.
     */
    @GET("movecoachapi/v3/leaderboard/exec/points/1/{execId}")
    Observable<retrofit2.Response<JsonObject>> getExecLeaderboardData(@Path("execId") String execId);

    @GET("movecoachapi/v3/leaderboard/subcompany/points/1")
    Observable<retrofit2.Response<JsonObject>> getSubcompanyLeaderboardData();

    @GET("movecoachapi/v3/leaderboard/subcomp/{compID}/points/1")
    Observable<retrofit2.Response<JsonObject>> getSubcompLeaderboardData(@Path("compID") String subcompId);

    @GET("movecoachapi/v3/leaderboard/company/points/1")
    Observable<retrofit2.Response<JsonObject>> getCompanyLeaderboardData();

    @GET("movecoachapi/v3/leaderboard/office/points/1/{officeId}")
    Observable<retrofit2.Response<JsonObject>> getOfficeLeaderboardData(@Path("officeId") String officeId);

    @GET("movecoachapi/v3/leaderboard/achievements/exec/{execId}")
    Observable<retrofit2.Response<JsonObject>> getExecAchievements(@Path("execId") String execId);

    @GET("movecoachapi/v3/leaderboard/achievements/subcomp/{compID}")
    Observable<retrofit2.Response<JsonObject>> getSubcompAchievements(@Path("compID") String subcompId);

    @GET("movecoachapi/v3/leaderboard/achievements/subcompany/")
    Observable<retrofit2.Response<JsonObject>> getSubcompanyAchievements();

    @GET("movecoachapi/v3/leaderboard/achievements/company/")
    Observable<retrofit2.Response<JsonObject>> getCompanyAchievements();

    @GET("movecoachapi/v3/leaderboard/achievements/office/{officeId}")
    Observable<retrofit2.Response<JsonObject>> getOfficeAchievements(@Path("officeId") String officeId);

    @GET("movecoachapi/v3/user/fullstats/points/1")
    Observable<retrofit2.Response<JsonObject>> getFullStats();

    @GET("movecoachapi/v3/user/fullprofile")
    Observable<retrofit2.Response<JsonObject>> getFullProfile();

    @GET("movecoachapi/v3/user/fullprofile/{userId}")
    Observable<retrofit2.Response<JsonObject>> getOtherUserFullProfile(@Path("userId") String userId);

    /**
     * The long is written in decimal into the path, e.g. 1700000000000 becomes
     * ".../deletelist/1700000000000".
     */
    @GET("movecoachapi/v3/workout/deletelist/{timestamp}")
    Observable<retrofit2.Response<JsonObject>> getDeletedWorkouts(@Path("timestamp") long timestamp);

    /**
     * Each map entry becomes one form field; Retrofit rejects a null map, a null key or a null
     * value with IllegalArgumentException.
     */
    @FormUrlEncoded
    @POST("movecoachapi/v3/workout/new")
    Observable<retrofit2.Response<JsonObject>> uploadWorkout(@FieldMap Map<String, String> params);

    @GET("movecoachapi/v3/workout/{workoutId}/gps/splits/")
    Observable<retrofit2.Response<JsonObject>> getWorkout(@Path("workoutId") String workoutId);

    @GET("movecoachapi/v3/workout/list/{startDate}/{endDate}")
    Observable<retrofit2.Response<JsonObject>> getWorkoutsBetweenDates(@Path("startDate") String startDate,
                                                                       @Path("endDate") String endDate);

    /**
     * The two parts are sent in parameter order, thumb first and image second.
     */
    @Multipart
    @POST("movecoachapi/v3/workout/image")
    Observable<retrofit2.Response<JsonObject>> uploadWorkoutPicture(@Part MultipartBody.Part thumb, @Part MultipartBody.Part image);

    @DELETE("movecoachapi/v3/workout/image/{imageId}")
    Observable<retrofit2.Response<JsonObject>> deleteWorkoutPicture(@Path("imageId") String imageId);

    /**
     * The leading "/" sends this to the host root's usage path whatever path the base URL has.
     */
    @FormUrlEncoded
    @POST("/usage")
    Observable<retrofit2.Response<JsonObject>> userAppScreen(@Field("action") String action,
                                                             @Field("source") String source,
                                                             @Field("version") String version,
                                                             @Field("details") String details);

    /**
     * With no wrapper type, the raw JSON body is emitted, and an HTTP error status reaches onError
     * as an HttpException.
     */
    @GET("iap.json")
    Observable<JsonObject> getProductList();

    /**
     * The JSON body and the token query are sent together; the token is appended after the fixed
     * com and opt parameters.
     */
    @POST("mobileApi.php?com=Workout&opt=recalculateSchedule")
    Observable<Void> recalculateSchedule(@Body JsonObject array, @Query("token") String authorizationToken);

    @GET("movecoachapi/v3/user/messages/fitness")
    Observable<LegacyResponse<FitnessLevel>> getFitnessLevel();

    /**
     * Overloaded with the long version below: a String argument selects this message-type path and
     * a long selects the message-id path.
     */
    @PUT("movecoachapi/v3/user/messages/{messageType}")
    Observable<Void> acknowledgeMessage(@Path("messageType") String messageType);

    @GET("movecoachapi/v3/user/messages")
    Observable<LegacyResponse<MessagesResponse>> getMessages();

    /**
     * Java chooses this overload only for a long argument, e.g. acknowledgeMessage(42L) calls
     * ".../messages/message/42".
     */
    @PUT("movecoachapi/v3/user/messages/message/{messageId}")
    Observable<Void> acknowledgeMessage(@Path("messageId") long messageId);


    @DELETE("workout/{id}")
    Observable<Response<Void>> deleteWorkout(@Path("id") String workoutId);


    /**
     * The no-argument form declines without naming a vo2 record; the overload below adds vo2Id to
     * the path.
     */
    @GET("movecoachapi/v3/workout/recalc/decline")
    Observable<LegacyResponse<JsonObject>> declineNewFitnessLevel();

    @GET("movecoachapi/v3/workout/recalc/{vo2Id}/decline")
    Observable<LegacyResponse<JsonObject>> declineNewFitnessLevel(@Path("vo2Id") String vo2Id);

    /**
     * Annotation order does not matter to Retrofit; the path segment and the form body are filled
     * independently.
     */
    @PUT("movecoachapi/v3/race/update/{workoutId}")
    @FormUrlEncoded
    Observable<retrofit2.Response<JsonObject>> updateRace(@FieldMap Map<String, String> params, @Path("workoutId") String workoutId);

    @GET("movecoachapi/v3/race/list/")
    Observable<retrofit2.Response<JsonObject>> getRaceList();

    @POST("push")
    Observable<Response<JsonObject>> registerForPushNotifications(@Body JsonObject json);

    /**
     * A null deviceToken or bundleId drops that query parameter from the DELETE.
     */
    @DELETE("push/")
    Observable<Void> deregisterForPushNotifications(@Query("deviceToken") String deviceToken,
                                                          @Query("packageName") String bundleId);

    @PUT("movecoachapi/v3/workout/update/{workoutId}")
    @FormUrlEncoded
    Observable<retrofit2.Response<JsonObject>> updateWorkout(@Path("workoutId") String workoutId, @FieldMap Map<String, String> params);

    @GET("coach")
    Observable<Response<Coach>> getCoach();

    @GET("iap-android-myRunPlan.json")
    Observable<JsonObject> getProductListRunnersWorld();

    @PUT("followers/approve/{athleteId}")
    Observable<Void> acceptFollowRequest( @Path("athleteId") String athleteId);

    @PUT("followers/ignore/{athleteId}")
    Observable<Void> ignoreFollowRequest( @Path("athleteId") String athleteId);

    @POST("follow/{athleteId}")
    Observable<Void> follow( @Path("athleteId") String athleteId);

    @DELETE("unfollow/{athleteId}")
    Observable<Void> unfollow(@Path("athleteId") String athleteId);

    /**
     * High-five and un-high-five share the same PUT endpoint, so which action happens depends only
     * on the params the caller sends.
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/hi5")
    Observable<retrofit2.Response<JsonObject>> highFiveUser(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/hi5")
    Observable<retrofit2.Response<JsonObject>> unHighFiveUser(@FieldMap Map<String, String> params);

    @GET("followers/summary/{athleteId}")
    Observable<retrofit2.Response<JsonObject>> getFollowerSummary( @Path("athleteId") String athleteId);

    /**
     * The leading "/" targets the host root, unlike the relative notifications path of
     * getNotifications.
     */
    @GET("/notifications/user/?includeActionable=2&includeChallenges=1")
    Observable<retrofit2.Response<JsonObject>> getRequests();

    @GET("movecoachapi/v3/user/fullstats/{userId}/points/1/")
    Observable<retrofit2.Response<JsonObject>> getFullStatsForUserId(@Path("userId") String userId);
}
