/*
 * Requests the Google Fit registration, records the check time in seconds on any successful HTTP
 * answer, and reads its "enabled" field as a boolean.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.SafeJsonObject;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Asks the server whether Google Fit sync is on for the user.
 */
public class GetIsGoogleFitEnabled {

    public Observable<Boolean> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.getGoogleFitRegistration().map(response -> {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Failed to get the Google Fit registration");
            }
            SharedPrefs.setLastGoogleFitCheckTimestamp(DateTime.now().getMillis() / 1000);
            // Boolean.parseBoolean gives true only for "true" in any letter case: "TRUE" is true,
            // while "1" or null is false.
            return Boolean.parseBoolean(SafeJsonObject.getString(response.response, "enabled"));
        });
    }
}
