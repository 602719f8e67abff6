/*
 * Requests pending messages from the old API and lets through only a successful answer that
 * carries a fitness level or a custom URL message; any other answer completes with no item.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.MessagesResponse;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Fetches the messages waiting for the user; it gives one only when there is one.
 */
public class FetchMessages {

    public Observable<MessagesResponse> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        // The check time is recorded, in seconds, for every answer that arrives, ahead of the
        // filter, so an empty or failed answer still counts as a check.
        return api.getMessages()
                .doOnNext(response -> SharedPrefs.setFitnessLevelCheckTimestamp(DateTime.now().getMillis() / 1000))
                .filter(response -> "success".equals(response.status) && response.response != null
                        && (response.response.fitnessLevel != null || response.response.customUrlMessage != null))
                .map(response -> response.response);
    }
}
