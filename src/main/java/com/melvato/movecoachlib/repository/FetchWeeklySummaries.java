package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.util.DateUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Fetches weekly summaries from the new API and saves them before handing them on.
 */
public class FetchWeeklySummaries {

    private static final String TAG = FetchWeeklySummaries.class.getSimpleName();

    /**
     * Fetch the weekly summaries between the given dates from the API, pass the list to the
     * {@link WeeklySummaryRepository}, and emit the list.
     *
     * @param fromStartOfDay start of the range
     * @param toStartOfDay end of the range
     * @return the list of {@link WeeklySummary}
     */
    public Observable<List<WeeklySummary>> execute(DateTime fromStartOfDay, DateTime toStartOfDay) {

        RuncoachApiV2 api = RuncoachRestAdapter.getInstance()
                .getNewApiRetrofit()
                .create(RuncoachApiV2.class);

        WeeklySummaryRepository repository = new WeeklySummaryRepository();

        // Both bounds are sent formatted with App.dateTimeFormatter.
        return api.getWeeklySummaries(fromStartOfDay.toString(App.dateTimeFormatter),
                                      toStartOfDay.toString(App.dateTimeFormatter))
                .map(response -> {
                    if (response.isSuccessful()) {
                        List<WeeklySummary> list = new ArrayList<>();

                        JsonObject responseObject = (JsonObject) response.response;
                        // "summaries" is an object whose keys are date strings and whose values
                        // are read as strings.
                        JsonObject summariesObject = responseObject.getAsJsonObject("summaries");

                        for (Map.Entry<String, JsonElement> kv : summariesObject.entrySet()) {
                            // Each key is normalized to start of day, so its time part never
                            // reaches WeeklySummary.
                            DateTime dt = DateUtil.parseDateTimeStartOfDay(kv.getKey()).withTimeAtStartOfDay();
                            WeeklySummary weeklySummary = new WeeklySummary(kv.getValue().getAsString(), dt);
                            list.add(weeklySummary);
                        }
                        return list;

                    } else {
                        // TODO Return result type which incorporates the error
                        throw new RuntimeException("Api error for weekly summaries");
                    }
                })
                .doOnNext(repository::save);
    }

}
