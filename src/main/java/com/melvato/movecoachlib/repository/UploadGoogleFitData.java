/*
 * Turns each Google Fit day into a date string and a step count, posts them as one body, and maps
 * an unsuccessful answer to an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.GoogleFitData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Posts daily step totals read from Google Fit: {"steps": [{"date": "2024-05-01", "steps": 1234}]}.
 * Gives one item and completes when the server took them.
 */
public class UploadGoogleFitData {

    public Observable<Void> execute(GoogleFitData googleFitData) {
        JsonArray days = new JsonArray();
        for (GoogleFitData.Data data : googleFitData.data) {
            JsonObject day = new JsonObject();
            // The day comes from startMillis in DateTime's default zone and is formatted with
            // App.dateTimeFormatter.
            day.addProperty("date", new DateTime(data.startMillis).toString(App.dateTimeFormatter));
            // steps arrives as a string; a non-numeric value throws here, while execute runs,
            // before any request is made.
            day.addProperty("steps", Long.parseLong(data.steps));
            days.add(day);
        }
        JsonObject body = new JsonObject();
        body.add("steps", days);
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
        return api.postGoogleFitData(body).map(response -> {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("Failed to upload Google Fit data");
            }
            return null;
        });
    }
}
