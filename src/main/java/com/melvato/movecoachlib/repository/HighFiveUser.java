/*
 * Sends a high five to a user by posting athleteid, type and typeID to the old API, and reports
 * the outcome through Callback on the main thread. execute records the action, builds the request
 * map and passes it to send. A subclass can override send to call another endpoint while reusing
 * the map and the result checks. Success requires a 2xx response whose JSON body has a status
 * equal to "success", ignoring case. Every other outcome, including a thrown error, calls onFail.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Sends a high five to the given user. The callback reports whether the server accepted it.
 */

public class HighFiveUser {

    private static final String TAG = HighFiveUser.class.getSimpleName();

    @SuppressWarnings({"ThrowableResultIgnored"})
    public void execute(String userId, final String type, String typeId, final Callback callback) {
        // The action is tracked before the request is sent, so it is counted even when the request
        // later fails.
        TrackActionTaken.execute("highFive");

        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        // The keys are the field names the server receives, so they must not be renamed.
        HashMap<String, String> map = new HashMap<>();
        map.put("athleteid", userId);
        map.put("type", type);
        map.put("typeID", typeId);

        Observable<Response<JsonObject>>  observable = send(api, map);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
            @Override
            public void call(Response<JsonObject> jsonObjectResponse) {
                // Checks are made in order: HTTP status, then the presence of status, then its
                // value. The first one that fails calls onFail and stops.
                if(!jsonObjectResponse.isSuccessful()){
                    callback.onFail();
                    return;
                }
                JsonObject body = jsonObjectResponse.body();
                if(!body.has("status")){
                    callback.onFail();
                    return;
                }
                // Relaxed matching: "Success" and "SUCCESS" count as accepted.
                String status = body.get("status").getAsString();
                if(!status.equalsIgnoreCase("success")){
                    callback.onFail();
                    return;
                }
                callback.onSuccess();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                callback.onFail();
            }
        });
    }

    /** The request itself; UnHighFiveUser sends the removal instead. */
    protected Observable<Response<JsonObject>> send(RuncoachApiV2 api, HashMap<String, String> map) {
        return api.highFiveUser(map);
    }

    /**
     * Both methods are called on the main thread because the result is observed there.
     */
    public interface Callback {
        void onSuccess();
        void onFail();
    }
}
