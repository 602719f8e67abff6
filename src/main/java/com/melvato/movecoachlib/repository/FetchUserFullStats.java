/*
 * Fetches the full stats of the current user, or of another user by id, and builds a
 * PPUserFullStats from the response envelope. A "success" status with a response object yields
 * stats, and otherwise the envelope's code picks between a token error and a generic failure.
 * Because PPUserFullStats takes an org.json JSONObject, the Gson object is rendered to text and
 * reparsed first. execute reports through a Callback on the main thread and saves the stats JSON
 * and a timestamp. executeForUserId returns a deferred Observable and saves nothing.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchUserFullStats {

    private static final String TAG = FetchUserFullStats.class.getSimpleName();

    private UserFullStatsRepository userFullStatsRepository = new UserFullStatsRepository();

    /**
     * execute calls it on the main thread after the request has run on the io scheduler.
     */
    public interface Callback {
        void onSuccess(PPUserFullStats fullStats);
        void onError(Error error);
    }

    /**
     * NO_INTERNET is sent for any failure envelope whose code is not the token error.
     */
    public enum Error { GENERAL, BAD_TOKEN, NO_INTERNET }

    public void execute(final Callback callback) {

        Action1<Response<JsonObject>> onSuccess = new Action1<Response<JsonObject>>() {
            @Override
            public void call(Response<JsonObject> response) {

                // A non-2xx HTTP status maps to GENERAL before the body is read.
                if (!response.isSuccessful()) {
                    callback.onError(Error.GENERAL);
                    return;
                }

                SafeJsonObject root = new SafeJsonObject(response.body());

                String status = root.getString("status");
                SafeJsonObject jsonObjectWrapper = root.getSafeJsonObject("response");

                if (status.equals("success") && jsonObjectWrapper != null) {

                    // The same text is both reparsed into a JSONObject and saved in the
                    // repository.
                    String jsonObjectWrapperString = jsonObjectWrapper.toString();

                    // Stored in seconds, so 1,500,000,000,123 ms becomes 1,500,000,000. It is
                    // written before parsing, so it advances even when parsing then fails and
                    // nothing is saved.
                    SharedPrefs.setUserFullStatsTimestamp(DateTime.now().getMillis() / 1000);

                    try {

                        JSONObject jsonObject = new JSONObject(jsonObjectWrapperString);
                        PPUserFullStats userFullStats = new PPUserFullStats(jsonObject);

                        // Saved only after the PPUserFullStats constructor has succeeded, and
                        // before onSuccess runs.
                        userFullStatsRepository.put(jsonObjectWrapperString);

                        callback.onSuccess(userFullStats);

                    } catch (JSONException exception) {
                        // A reparse failure is logged and reported as GENERAL, and the early
                        // return ends the handler.
                        exception.printStackTrace();
                        Log.e(TAG, "Unable to parse from gson->JSON for full user stats");
                        callback.onError(Error.GENERAL);
                        return;
                    }

                } else {
                    // Reached when status is not "success" or the response object is missing.
                    int errorCode = root.getInt("code");
                    if (errorCode == RuncoachAPI.API_CODE_TOKEN_ERROR) {
                        Log.e(TAG, "Expired or invalid token");
                        callback.onError(Error.BAD_TOKEN);
                    } else {
                        callback.onError(Error.NO_INTERNET);
                    }
                }
            }
        };

        // Failures of the call itself, such as a network error, all map to GENERAL.
        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // TODO find the kind of errors we could get and steer them accordingly to the callback errors
                callback.onError(Error.GENERAL);
            }
        };

        RuncoachApiV2 runcoachApiV2 = RuncoachRestAdapter.getInstance()
                .getOldApiRetrofit()
                .create(RuncoachApiV2.class);

        // The request runs on the io scheduler and its result is delivered on the main thread.
        runcoachApiV2.getFullStats()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError);

    }

    /**
     * Uses the same envelope handling and reparse for another user's stats, but sets no timestamp
     * and stores nothing. Errors carry only a message ("Error", "General Error", "Bad Token" or
     * "No Internet"), and transport errors pass through unchanged. Each subscription starts a new
     * request, and the AsyncSubject passes the single result to late subscribers.
     */
    public Observable<PPUserFullStats> executeForUserId(final String userId) {

        return Observable.defer(new Func0<Observable<PPUserFullStats>>() {
            @Override
            public Observable<PPUserFullStats> call() {

                final AsyncSubject<PPUserFullStats> res = AsyncSubject.create();

                Action1<Response<JsonObject>> onSuccess = new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> response) {

                        if (!response.isSuccessful()) {
                            res.onError(new Throwable("Error"));
                            return;
                        }

                        SafeJsonObject root = new SafeJsonObject(response.body());

                        String status = root.getString("status");
                        SafeJsonObject jsonObjectWrapper = root.getSafeJsonObject("response");

                        if (status.equals("success") && jsonObjectWrapper != null) {

                            String jsonObjectWrapperString = jsonObjectWrapper.toString();

                            try {

                                JSONObject jsonObject = new JSONObject(jsonObjectWrapperString);
                                PPUserFullStats userFullStats = new PPUserFullStats(jsonObject);

                                res.onNext(userFullStats);
                                res.onCompleted();

                            } catch (JSONException exception) {
                                exception.printStackTrace();
                                Log.e(TAG, "Unable to parse from gson->JSON for full user stats");
                                // After onError the AsyncSubject is terminated, so the return only
                                // ends the handler.
                                res.onError(new Throwable("General Error"));
                                return;
                            }

                        } else {
                            int errorCode = root.getInt("code");
                            if (errorCode == RuncoachAPI.API_CODE_TOKEN_ERROR) {
                                Log.e(TAG, "Expired or invalid token");
                                res.onError(new Throwable("Bad Token"));
                            } else {
                                res.onError(new Throwable("No Internet"));
                            }
                        }
                    }
                };


                Action1<Throwable> onError = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        res.onError(throwable);
                    }
                };

                RuncoachApiV2 runcoachApiV2 = RuncoachRestAdapter.getInstance()
                        .getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                // No subscribeOn or observeOn is applied here, so threading depends on the API
                // observable and on whatever the caller adds.
                runcoachApiV2.getFullStatsForUserId(userId)
                        .subscribe(onSuccess, onError);


                return res;
            }
        });


    }

}
