/*
 * Fetches the full profile of the current user, or of another user by id, and builds a
 * PPUserFullProfile from the response envelope. Both paths read status and response from the body:
 * status "success" with a response object is a result, and otherwise the envelope's code picks
 * between a token error and a generic failure. execute reports through a Callback on the main
 * thread and also saves the profile JSON and a fetch timestamp. executeForUserId returns a
 * deferred Observable and saves nothing.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchUserFullProfile {

    private static final String TAG = FetchUserFullProfile.class.getSimpleName();

    private UserFullProfileRepository userFullProfileRepository = new UserFullProfileRepository();

    /**
     * execute calls it on the main thread after the request has run on the io scheduler.
     */
    public interface Callback {
        void onSuccess(PPUserFullProfile fullProfile);
        void onError(Error error);
    }

    /**
     * NO_INTERNET is sent for any failure envelope whose code is not the token error, not only for
     * connectivity problems.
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

                    // Stored in seconds: 1,500,000,000,123 ms divided by 1000 gives 1,500,000,000.
                    // The timestamp and the saved JSON are both written before onSuccess runs.
                    SharedPrefs.setUserFullProfileTimestamp(DateTime.now().getMillis() / 1000);
                    PPUserFullProfile userFullProfile = PPUserFullProfile.newInstance(jsonObjectWrapper);

                    userFullProfileRepository.put(jsonObjectWrapper.toString());

                    callback.onSuccess(userFullProfile);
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
        runcoachApiV2.getFullProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError);

    }

    /**
     * Uses the same envelope handling for another user's profile, but sets no timestamp and stores
     * nothing. Errors carry only a message ("Error", "Expired Token" or "No Internet"), and
     * transport errors pass through unchanged. Each subscription starts a new request, and the
     * AsyncSubject passes the single result to late subscribers.
     */
    public Observable<PPUserFullProfile> executeForUserId(final String userId) {

        return Observable.defer(new Func0<Observable<PPUserFullProfile>>() {
            @Override
            public Observable<PPUserFullProfile> call() {

                final AsyncSubject<PPUserFullProfile> res = AsyncSubject.create();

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

                            Log.d(TAG, "Full user profile fetched: " + jsonObjectWrapper.toString());
                            PPUserFullProfile profile = PPUserFullProfile.newInstance(jsonObjectWrapper);
                            res.onNext(profile);
                            res.onCompleted();

                        } else {
                            int errorCode = root.getInt("code");
                            if (errorCode == RuncoachAPI.API_CODE_TOKEN_ERROR) {
                                Log.e(TAG, "Expired or invalid token");
                                res.onError(new Throwable("Expired Token"));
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
                runcoachApiV2.getOtherUserFullProfile(userId)
                        .subscribe(onSuccess, onError);


                return res;
            }
        });


    }
}
