/*
 * Stand-in for Google Fit on Google Play services (play-services-fitness is not served, and
 * GoogleApiClient needs Play services on the device): the members this app calls. The device
 * holds the step data points recorded on it; the History API answers aggregate reads by day over
 * them (see README).
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

public interface HistoryApi {
    PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request);
}
