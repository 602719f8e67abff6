/*
 * Stand-in for Google Fit on Google Play services (play-services-fitness is not served, and
 * GoogleApiClient needs Play services on the device): the members this app calls. The device
 * holds the step data points recorded on it; the History API answers aggregate reads by day over
 * them (see README).
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Fitness {

    public static final Api<Object> HISTORY_API = new Api<>("Fitness.HISTORY_API");

    /** The step data points recorded on this device. */
    static final List<DataPoint> recorded = new ArrayList<>();

    public static final HistoryApi HistoryApi = new HistoryApi() {
        @Override
        public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
            List<Bucket> buckets = new ArrayList<>();
            for (long start = request.startMillis; start < request.endMillis; start += request.bucketMillis) {
                long end = Math.min(start + request.bucketMillis, request.endMillis);
                int steps = 0;
                boolean any = false;
                for (DataPoint point : recorded) {
                    long time = point.getStartTime(TimeUnit.MILLISECONDS);
                    if (time >= start && time < end) {
                        steps += point.getSteps();
                        any = true;
                    }
                }
                List<DataPoint> points = new ArrayList<>();
                if (any) {
                    points.add(new DataPoint(request.aggregateType, start, end, steps));
                }
                buckets.add(new Bucket(new DataSet(points)));
            }
            return new PendingResult<>(new DataReadResult(buckets));
        }
    };
}
