/*
 * Runs the app's background data refresh as a process-wide singleton, handing each kind of data to
 * a repository or use-case object built once in the constructor. sync queues one pass on a
 * single-thread executor; in that pass each step is gated by a timestamp read from SharedPrefs, so
 * it repeats only once its throttle window (mostly two minutes) has passed since the stored time.
 * Several steps start asynchronous Rx or callback requests and ignore their results here, so a
 * pass can finish before its requests do. New messages and subscription checks reach the caller
 * through the Callback interface.
 */
package com.melvato.movecoachlib;

import android.util.Log;

import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.SubscriptionVerification;
import com.melvato.movecoachlib.billing.VerifyUserIsSubscribed;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.FetchFollowersSummary;
import com.melvato.movecoachlib.repository.FetchMessages;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.repository.GetIsGoogleFitEnabled;
import com.melvato.movecoachlib.repository.GetStepCounterRegistrationStatus;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.repository.RegisterFirebaseToken;
import com.melvato.movecoachlib.repository.SyncDeletedWorkouts;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same executor and repository objects.
     */
    private static DataManager instance = new DataManager();

    /**
     * Single-threaded, so passes queued by sync, syncForLogin and syncReceipts run one at a time
     * in submission order and never overlap.
     */
    private ExecutorService executorService;

    private FetchFollowersSummary fetchFollowersSummary;
    private FetchNotifications fetchNotifications;
    private FetchRequests fetchRequests;
    private FetchWorkoutsBetweenDates fetchWorkoutsBetweenDates;
    private SyncDeletedWorkouts syncDeletedWorkouts;
    private FetchUserFullProfile fetchUserFullProfile;
    private FetchUserFullStats fetchUserFullStats;
    private FetchMessages fetchMessages;
    private PostSubscriptionReceipt postSubscriptionReceipt;
    private VerifyUserIsSubscribed verifyUserIsSubscribed;
    private ScheduleStepCounterAlarm scheduleStepCounterAlarm;
    private RegisterFirebaseToken postFirebaseToken;
    private GetStepCounterRegistrationStatus getStepCounterRegistrationStatus;
    private GetIsGoogleFitEnabled getIsGoogleFitEnabled;
    private ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm;

    public static DataManager getInstance() {
        return instance;
    }

    private DataManager() {
        executorService = Executors.newSingleThreadExecutor();
        fetchFollowersSummary = new FetchFollowersSummary();
        fetchNotifications = new FetchNotifications();
        fetchRequests = new FetchRequests();
        fetchWorkoutsBetweenDates = new FetchWorkoutsBetweenDates();
        syncDeletedWorkouts = new SyncDeletedWorkouts();
        fetchUserFullProfile = new FetchUserFullProfile();
        fetchUserFullStats = new FetchUserFullStats();
        fetchMessages = new FetchMessages();
        postSubscriptionReceipt = new PostSubscriptionReceipt();
        verifyUserIsSubscribed = new VerifyUserIsSubscribed();
        scheduleStepCounterAlarm = new ScheduleStepCounterAlarm();
        postFirebaseToken = new RegisterFirebaseToken();
        getStepCounterRegistrationStatus = new GetStepCounterRegistrationStatus();
        getIsGoogleFitEnabled = new GetIsGoogleFitEnabled();
        scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();
    }

    /**
     * Runs on the caller's thread rather than the executor, and skips the two-minute throttle that
     * sync applies to the same step.
     */
    public void syncStepCounter() {
        syncStepCounterRegistration();
    }

    /**
     * Only queues the pass and returns at once; callback methods are invoked later from the
     * executor thread or the main thread, never from within this call.
     */
    public void sync(final Callback callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Follower summary and requests share one gate, so requests refresh only when the
                // follower summary timestamp is stale.
                if (twoMinutesPassedSinceFollowerSync()) {
                    syncFollowersSummary();
                    syncRequests();
                }
                if (twoMinutesPassedSinceNotificationSync()) {
                    syncNotifications();
                }
                if (twoMinutesPassedSince(SharedPrefs.getDeletedWorkoutTimestamp())) {
                    syncDeletedWorkouts();
                }
                if (twoMinutesPassedSince(SharedPrefs.getUserFullProfileTimestamp())) {
                    syncUserFullProfile();
                    // The old-API profile fetch is tied to the full-profile timestamp. If it
                    // fails, its error handler resets that timestamp to 0, which makes the next
                    // pass retry both profile fetches.
                    syncUserProfile(); // old api
                }
                if (twoMinutesPassedSince(SharedPrefs.getUserFullStatsTimestamp())) {
                    syncUserFullStats();
                }
                if (twoMinutesPassedSince(SharedPrefs.getWorkoutsTimestamp())) {
                    syncLastThreeMonthsWorkouts();
                }
                // Messages use a shorter 30-second window keyed on the fitness level check
                // timestamp, not on a messages timestamp.
                if (thirtySecondsPassedSince(SharedPrefs.getFitnessLevelCheckTimestamp())) {
                    syncMessages(callback);
                }
                // Purchase work runs only when the boolean resource allows purchases. Receipt
                // posting is not throttled here and is attempted on every pass that has a stored
                // purchase.
                if (App.getContext().getResources().getBoolean(R.bool.allow_purchases)) {
                    syncReceipts();
                    if (twoMinutesPassedSince(SharedPrefs.getSubscriptionCheckTimestamp())) {
                        // verify() returns its result directly, so this callback fires
                        // synchronously on the executor thread, unlike onNewMessage.
                        SubscriptionVerification currentStatus = verifyUserIsSubscribed.verify();
                        callback.onSubscriptionVerification(currentStatus);
                    }
                }
                // The helper multiplies its argument by 1000, so this stored value is divided by
                // 1000 first; for example 90,500 becomes 90, and integer division drops the
                // remaining 500.
                if (twoMinutesPassedSince(SharedPrefs.getLastStepCounterCheckTimestamp() / 1000)) {
                    syncStepCounterRegistration();
                }
                // The token request is asynchronous; its listener may not have stored a token by
                // the time the check below runs, in which case the token is posted on a later
                // pass.
                if (!SharedPrefs.getHasRegisteredFirebaseTokenOnce()) {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure nothing is stored and the flag stays false, so the next
                            // pass asks for a token again.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            SharedPrefs.setUnregisteredFirebaseToken(token);
                            SharedPrefs.setHasRegisteredFirebaseTokenOnce(true);
                        }
                    });
                }
                // A non-null pending token is posted each pass that sees it, with no throttle.
                if (SharedPrefs.getUnregisteredFirebaseToken() != null) {
                    syncFirebaseToken();
                }
                if (twoMinutesPassedSince(SharedPrefs.getLastGoogleFitCheckTimestamp())) {
                    syncGoogleFitRegistration();
                }
            }
        });
    }

    /**
     * Runs every step unconditionally, ignoring the stored timestamps, and leaves out messages,
     * receipts, the old-API profile, the step counter, the Firebase token and Google Fit.
     */
    public void syncForLogin() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                syncFollowersSummary();
                syncRequests();
                syncNotifications();
                syncDeletedWorkouts();
                syncUserFullProfile();
                syncUserFullStats();
                syncLastThreeMonthsWorkouts();
            }
        });
    }

    private void syncFirebaseToken() {
        // Both outcomes are ignored here; the request runs on the io scheduler, and its empty
        // handlers run on the main thread.
        postFirebaseToken.registerToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                               @Override
                               public void call(Boolean success) {
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable e) {
                               }
                           }
                );
    }

    private void syncReceipts() {
        final Purchase p = SharedPrefs.getLastPurchase();
        if (p != null) {
            // Queued behind the pass that is currently running on the single-thread executor, so
            // the receipt post starts only after that pass returns.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    postSubscriptionReceipt.execute(p)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Boolean>() {
                                           @Override
                                           public void call(Boolean success) {
                                           }
                                       }, new Action1<Throwable>() {
                                           @Override
                                           public void call(Throwable e) {
                                           }
                                       }
                            );
                }
            });
        }
    }

    private void syncGoogleFitRegistration() {
        // With no subscribeOn or observeOn, the handlers run on whatever thread the returned
        // Observable emits on.
        getIsGoogleFitEnabled.execute()
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isGoogleFitEnabled) {
                        // Enabled schedules the Google Fit alarm; disabled cancels it and clears
                        // the initial-sync flag, so a later re-enable starts from an initial sync
                        // again.
                        if (isGoogleFitEnabled) {
                            scheduleGoogleFitSyncAlarm.execute(App.getContext());
                        } else {
                            // reset the initial sync flag together with turning off the alarm
                            SharedPrefs.setGoogleFitInitialSync(false);
                            scheduleGoogleFitSyncAlarm.turnOffAlarm(App.getContext());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    private void syncStepCounterRegistration() {
        // Mirrors the Google Fit step: a registered result schedules the step counter alarm,
        // otherwise it is turned off. Errors are silently dropped, leaving the alarm as it was.
        getStepCounterRegistrationStatus.execute()
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isStepCounterRegistered) {
                        if (isStepCounterRegistered) {
                            scheduleStepCounterAlarm.execute(App.getContext());
                        } else {
                            scheduleStepCounterAlarm.turnOffAlarm(App.getContext());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }


    private void syncFollowersSummary() {
        // Sends the current user's id and the last follower summary timestamp as a string;
        // successes are ignored here and errors are only printed.
        fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void syncRequests() {
        fetchRequests.execute();
    }

    private void syncNotifications() {
        // Passes the stored notifications timestamp as the starting point; only errors are acted
        // on, by printing them.
        fetchNotifications.execute(SharedPrefs.getNotificationsSummaryTimestamp())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    private void syncDeletedWorkouts() {
        syncDeletedWorkouts.execute();
    }

    private void syncUserFullProfile() {
        // Both callback methods are empty, so nothing is done here with the profile or the error.
        fetchUserFullProfile.execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile userFullProfile) {
            }

            @Override
            public void onError(FetchUserFullProfile.Error error) {
            }
        });
    }

    private void syncUserProfile() {
        // Goes through the old Retrofit API; retry(1) resubscribes once after an error, so at most
        // two attempts reach the error handler below.
        RuncoachRestAdapter.getInstance()
                .getOldApiRetrofit()
                .create(RuncoachApiV2.class)
                .getUserProfile()
                .retry(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An unsuccessful HTTP response returns quietly without touching the stored
                    // user or the timestamp.
                    JsonObject responseBody = response.body();
                    if (!response.isSuccessful()) {
                        return;
                    }
                    String status = SafeJsonObject.getString(responseBody, "status");
                    // Only a "success" status replaces the stored user, which is rebuilt from the
                    // response object together with the last saved user token.
                    if (status.equals("success")) {
                        JsonObject responseObject = SafeJsonObject.getJsonObject(responseBody, "response");
                        SharedPrefs.setUser(new UserProfile(SharedPrefs.getLastUserToken(), responseObject));
                    }
                }, e -> {
                    // Zero turns the full-profile gate in sync true on the next pass, because now
                    // is always later than two minutes after the epoch.
                    SharedPrefs.setUserFullProfileTimestamp(0);
                });
    }

    private void syncUserFullStats() {
        fetchUserFullStats.execute(new FetchUserFullStats.Callback() {
            @Override
            public void onSuccess(PPUserFullStats userFullStats) {
            }

            @Override
            public void onError(FetchUserFullStats.Error error) {
            }
        });
    }

    private void syncLastThreeMonthsWorkouts() {
        // from the first day of the month two months ago to the last day of the current month
        DateTime startDate = App.dateToday().dayOfMonth().withMinimumValue().minusMonths(2);
        DateTime endDate = App.dateToday().dayOfMonth().withMaximumValue();

        fetchWorkoutsBetweenDates.execute(startDate, endDate, new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> workoutSummaries) {
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error error) {
            }
        });
    }

    private void syncMessages(final Callback callback) {
        // Fetched on the io scheduler and delivered on the main thread, so onNewMessage always
        // runs on the main thread; errors are only printed.
        fetchMessages.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MessagesResponse>() {
                               @Override
                               public void call(MessagesResponse response) {
                                   callback.onNewMessage(response);
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   throwable.printStackTrace();
                               }
                           }
                );
    }

    /**
     * Takes the timestamp in seconds. Example: 1,000 s is 1,000,000 ms, plus 30,000 ms gives
     * 1,030,000, and the result is true only once the current time in milliseconds passes that
     * value.
     */
    private boolean thirtySecondsPassedSince(long timestamp) {
        return DateTime.now().getMillis() > new Date(timestamp * 1000).getTime() + (30 * 1000);
    }

    /**
     * Same test with a 120,000 ms window; a timestamp of 0 yields true, so a step whose timestamp
     * was never set or was reset runs.
     */
    private boolean twoMinutesPassedSince(long timestamp) {
        return DateTime.now().getMillis() > new Date(timestamp * 1000).getTime() + (120 * 1000);
    }

    private boolean twoMinutesPassedSinceFollowerSync() {
        return DateTime.now().getMillis() > new Date(SharedPrefs.getFollowerSummaryTimestamp() * 1000L).getTime() + (120 * 1000);
    }

    private boolean twoMinutesPassedSinceNotificationSync() {
        // The stored notifications timestamp is converted with Long.valueOf before being scaled
        // from seconds to milliseconds.
        return DateTime.now().getMillis() > new Date(Long.valueOf(SharedPrefs.getNotificationsSummaryTimestamp()) * 1000L).getTime() + (120 * 1000);
    }

    /**
     * Implemented by the caller of sync. onNewMessage arrives on the main thread and
     * onSubscriptionVerification arrives on the executor thread.
     */
    public interface Callback {
        void onNewMessage(MessagesResponse messagesResponse);

        void onSubscriptionVerification(SubscriptionVerification verificationResp);
    }

}
