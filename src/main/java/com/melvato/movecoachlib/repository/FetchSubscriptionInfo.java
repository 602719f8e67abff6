/*
 * Requests the subscription from the new API, records the check time in seconds only when a
 * payload arrived, and passes that payload on; failures are thrown inside map and arrive as
 * onError.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.SubscriptionInfo;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Fetches the user's subscription as the server sees it: one value, or an error.
 */
public class FetchSubscriptionInfo {

    public Observable<SubscriptionInfo> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.getSubscriptionInfo().map(response -> {
            if (!response.isSuccessful() || response.response == null) {
                throw new IllegalStateException("Failed to get the subscription");
            }
            // Set after the check above, so a failed request does not count as a recent check.
            SharedPrefs.setSubscriptionCheckTimestamp(DateTime.now().getMillis() / 1000);
            return response.response;
        });
    }
}
