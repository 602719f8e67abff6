/*
 * Stand-in for Google Fit on Google Play services (play-services-fitness is not served, and
 * GoogleApiClient needs Play services on the device): the members this app calls. The device
 * holds the step data points recorded on it; the History API answers aggregate reads by day over
 * them (see README).
 */
package com.google.android.gms.common.api;

/** A result that is ready: the callback gets it at once. */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
