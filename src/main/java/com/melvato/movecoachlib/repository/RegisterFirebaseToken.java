/*
 * Sends the pending push token together with the app's package name and platform, and clears the
 * pending token once the server accepts it.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.google.gson.JsonObject;

import rx.Observable;

/**
 * Posts the device's push token that the server does not have yet.
 */
public class RegisterFirebaseToken {

    public Observable<Boolean> registerToken() {
        // defer reads the token and builds the body at subscription time, so each subscription
        // sends whatever token is pending at that moment.
        return Observable.defer(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("deviceToken", SharedPrefs.getUnregisteredFirebaseToken());
            body.addProperty("packageName", App.getContext().getPackageName());
            body.addProperty("platform", "android");
            RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
            return api.registerForPushNotifications(body).map(response -> {
                // On an unsuccessful answer the token stays pending for a later try, and the item
                // is false rather than an error.
                if (response.isSuccessful()) {
                    SharedPrefs.setUnregisteredFirebaseToken(null);
                }
                return response.isSuccessful();
            });
        });
    }
}
