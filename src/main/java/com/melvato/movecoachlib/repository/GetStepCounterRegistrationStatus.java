/*
 * Requests the step counter registration, records the check time on any successful HTTP answer,
 * and reads its "registered" field as a boolean; an unsuccessful answer is thrown and arrives as
 * onError.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.SafeJsonObject;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Asks the server whether step counter sync is on for the user.
 */
public class GetStepCounterRegistrationStatus {

    public Observable<Boolean> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.getStepCounterRegistration().map(response -> {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Failed to get the step counter registration");
            }
            // Stored as epoch milliseconds, as getMillis() returns them.
            SharedPrefs.setLastStepCounterCheckTimestamp(DateTime.now().getMillis());
            // Only "true", in any letter case, yields true; a missing or other value gives false.
            return Boolean.parseBoolean(SafeJsonObject.getString(response.response, "registered"));
        });
    }
}
