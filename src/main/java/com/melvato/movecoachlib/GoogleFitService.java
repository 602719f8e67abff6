/*
 * Runs as a started Android service that reads daily step totals from the Google Fit History API,
 * uploads them, then disconnects and stops itself. onStartCommand builds one reactive chain:
 * buildFitClientAndConnect yields a connected client, getFitData issues an aggregated daily read
 * and turns the buckets into GoogleFitData, and uploadFitData hands that to UploadGoogleFitData.
 * The connect and the read both report through callbacks, so each is bridged into an Observable by
 * an AsyncSubject that the callback completes or fails. The fitClient field is shared by every
 * step and by onDestroy. isUploadingInitialSync carries the choice of time window from the read
 * step to the success handler.
 */
package com.melvato.movecoachlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.melvato.movecoachlib.model.GoogleFitData;
import com.melvato.movecoachlib.repository.UploadGoogleFitData;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class GoogleFitService extends Service {
    private static final String TAG = "GoogleFitService";
    /**
     * Created inside the deferred block of buildFitClientAndConnect. getFitData requires it to be
     * connected, and the completion and error handlers in onStartCommand disconnect it.
     */
    private GoogleApiClient fitClient;
    /**
     * Set by the first step of the chain to record whether the current read covers the long
     * initial window. The success handler reads it to decide whether to mark the initial sync as
     * done.
     */
    private boolean isUploadingInitialSync = true;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so all the work is driven from onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // endOfDay is midnight at the start of tomorrow, so the range includes all of today. For
        // example, at 15:30 on the 20th it becomes 00:00 on the 21st, which puts the two-week
        // start at 00:00 on the 7th.
        DateTime endOfDay = DateTime.now().withTimeAtStartOfDay().withFieldAdded(DurationFieldType.days(), 1);
        final DateTime threeMonthsAgo = endOfDay.minusMonths(3);
        final DateTime twoWeeksAgo = endOfDay.minusWeeks(2);
        // API needs timestamp in milliseconds
        // For example: You want data from 4/21/2017 to 5/20/2017 (inclusive)
        // use startTime value for 4/21/2017 at 12:00 AM; use endTime for 5/21/2017 12:00 AM;
        // if not using withTimeAtStartOfDay, use 11:59:59 PM of 5/20/2017 (substract 1 seconds of 5/21/2017)
        buildFitClientAndConnect()
                .flatMap(new Func1<GoogleApiClient, Observable<GoogleFitData>>() {
                    @Override
                    public Observable<GoogleFitData> call(GoogleApiClient googleApiClient) {
                        DateTime startTime, endTime;
                        endTime = endOfDay;
                        // Once the initial sync has been recorded, only the last two weeks are
                        // read again. Otherwise the three-month window is read so that the upload
                        // back-fills history.
                        if (SharedPrefs.getHasGoogleFitInitialSync()) { // initial sync done
                            startTime = twoWeeksAgo;
                            isUploadingInitialSync = false;
                        } else {
                            startTime = threeMonthsAgo;
                            isUploadingInitialSync = true;
                        }
                        // The client argument is not used here; getFitData reads the fitClient
                        // field, which is the client that was just emitted.
                        return getFitData(startTime.getMillis(), endTime.getMillis());
                    }
                }).flatMap(new Func1<GoogleFitData, Observable<Void>>() {
            @Override
            public Observable<Void> call(GoogleFitData googleFitData) {
                return uploadFitData(googleFitData);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    // Runs on the main thread, because the chain observes there, and only for
                    // items the upload emits. The flag is persisted only here, so a failure before
                    // this point leaves the next start on the three-month window.
                    @Override
                    public void call(Void aVoid) {
                        if (isUploadingInitialSync) {
                            SharedPrefs.setGoogleFitInitialSync(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure from connecting, reading or uploading ends up here: the client
                        // is released and the service stops itself.
                        fitClient.disconnect();
                        stopSelf();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Normal completion runs the same cleanup, so a successful run also ends
                        // with the service stopped.
                        fitClient.disconnect();
                        stopSelf();
                    }
                });
        // Asks the system to recreate the service if it is killed while started. Because the
        // intent is not read here, a recreated service simply begins a new sync.
        return START_STICKY;
    }

    /**
     * Delegates the network upload to UploadGoogleFitData and moves its subscription onto the io
     * scheduler.
     */
    public Observable<Void> uploadFitData(GoogleFitData googleFitData) {
        return new UploadGoogleFitData().execute(googleFitData)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Wraps the asynchronous History API read in an Observable that emits one GoogleFitData and
     * completes, or else errors. The read is issued only on subscription because it sits inside
     * Observable.defer. The AsyncSubject hands its final value to the subscriber whether the
     * callback fires before or after subscription.
     */
    public Observable<GoogleFitData> getFitData(final long startTimeMillis, final long endTimeMillis) {
        final AsyncSubject<GoogleFitData> async = AsyncSubject.create();

        return Observable.defer(new Func0<Observable<GoogleFitData>>() {
            @Override
            public Observable<GoogleFitData> call() {
                // This is the precondition that buildFitClientAndConnect establishes; without a
                // connection the chain fails at once instead of issuing a read.
                if (!fitClient.isConnected()) {
                    return Observable.error(new Throwable("fitClient not connected while trying to get fit data"));
                }

                // Aggregates the derived step-delta stream named estimated_steps from the Google
                // Play services package.
                DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                        .setAppPackageName("com.google.android.gms")
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setType(DataSource.TYPE_DERIVED)
                        .setStreamName("estimated_steps")
                        .build();

                // Daily buckets over the half-open range give one bucket per day. For example, the
                // two-week window from the 7th to the 21st yields 14 buckets, the last one being
                // today.
                DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                        .aggregate(ESTIMATED_STEP_DELTAS, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        // group the step counts into daily buckets
                        .bucketByTime(1, TimeUnit.DAYS)
                        .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                        .build();

                PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(fitClient, dataReadRequest);
                pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
                    @Override
                    public void onResult(@NonNull DataReadResult dataReadResult) {
                        // An empty list, whether from no buckets or no step fields, is treated as
                        // a failure, so nothing is uploaded and the error handler stops the
                        // service.
                        List<GoogleFitData.Data> dailyStepCounts = getGoogleFitDataFromResponseBucketedByDay(dataReadResult);
                        if (dailyStepCounts.isEmpty()) {
                            async.onError(new Throwable("Dataset from GoogleFit was empty!"));
                            return;
                        }

                        GoogleFitData data = new GoogleFitData(dailyStepCounts);
                        // AsyncSubject emits only on completion, so without onCompleted the
                        // subscriber would never receive the data.
                        async.onNext(data);
                        async.onCompleted();
                    }
                });
                return async;
            }
        });
    }

    /**
     * The first two checks run as soon as this method is called: an already connected client is
     * reused, and a connect in progress is an error. Building a new client and connecting it waits
     * until subscription.
     */
    private Observable<GoogleApiClient> buildFitClientAndConnect() {
        if (fitClient != null && fitClient.isConnected()) {
            return Observable.just(fitClient);
        } else if (fitClient != null && fitClient.isConnecting()) {
            return Observable.error(new Throwable("Internal error: Connect called on already connecting FitClient"));
        }

        final AsyncSubject<GoogleApiClient> async = AsyncSubject.create();
        return Observable.defer(new Func0<Observable<GoogleApiClient>>() {
            @Override
            public Observable<GoogleApiClient> call() {
                // Requests only the History API, using the default account. Each subscription
                // replaces the fitClient field with a new client.
                fitClient = new GoogleApiClient.Builder(App.getContext())
                        .addApi(Fitness.HISTORY_API)
                        .useDefaultAccount()
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(@Nullable Bundle bundle) {
                                // Completing the subject is what lets the flatMap in
                                // onStartCommand go on to the read.
                                async.onNext(fitClient);
                                async.onCompleted();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // Stops the service directly; onDestroy then disconnects the
                                // client.
                                stopSelf();
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                // A resolvable failure also posts a notification for the user.
                                // Every failure reaches the error handler, which stops the service.
                                if (connectionResult.hasResolution()) {
                                    showConnectionNotification(connectionResult);
                                }
                                async.onError(new Throwable(connectionResult.getErrorMessage()));
                            }
                        })
                        .build();

                // connect() returns at once and the outcome arrives through the callbacks above,
                // which is why the subject is returned rather than the client.
                fitClient.connect();

                return async;
            }
        });
    }

    /**
     * Posts a notification that, when tapped, opens PPMainActivity with action
     * ACTION_GOOGLE_FIT_LOGIN and the failure's resolution PendingIntent in the INTENT extra.
     */
    private void showConnectionNotification(final ConnectionResult connectionResult) {
        // The fixed id 0 is both the request code and the notification id, so a newer failure
        // replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its extras.
        final int notificationId = 0;
        final Intent i = new Intent(this, PPMainActivity.class);
        i.setAction("ACTION_GOOGLE_FIT_LOGIN");
        i.putExtra("INTENT", connectionResult.getResolution());
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The text names one of two app variants, chosen by App.isRuncoach().
        final String contentText = (App.isRuncoach()?"Runcoach":"Movecoach") + " requires GoogleFit authorization.";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Posts to the channel with id "default", the same id that
        // PushNotification.createNotificationChannel creates.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(App.isRuncoach() ? R.drawable.push_notification_icon_runcoach : R.drawable.push_notification_icon)
                .setColor(getResources().getColor(R.color.push_notification_icon_bg_color))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .setChannelId("default");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onDestroy() {
        // Disconnects only a client that is connected or still connecting, which covers a stop
        // from onConnectionSuspended or from the system.
        if (fitClient != null && (fitClient.isConnected() || fitClient.isConnecting())) {
            fitClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Flattens the read result into one Data entry per step value, keyed by the data point's start
     * time in milliseconds and holding the count as a string. A bucket with no data points adds
     * nothing, so a two-week read yields at most one entry per day for the aggregated stream.
     */
    private List<GoogleFitData.Data> getGoogleFitDataFromResponseBucketedByDay(@NonNull DataReadResult dataReadResult) {
        List<GoogleFitData.Data> result = new ArrayList<>();
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                for (DataSet dataSet : bucket.getDataSets()) {
                    for (DataPoint dp : dataSet.getDataPoints()) {
                        for (Field field : dp.getDataType().getFields()) {
                            long start = dp.getStartTime(TimeUnit.MILLISECONDS);
                            // Keeps only the steps field and skips any other field of the
                            // aggregate type. The name comparison ignores case.
                            if (field.getName().equalsIgnoreCase(Field.FIELD_STEPS.getName())) {
                                result.add(new GoogleFitData.Data(start, dp.getValue(field).toString()));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
