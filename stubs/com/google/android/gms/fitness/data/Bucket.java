/*
 * Stand-in for Google Fit on Google Play services (play-services-fitness is not served, and
 * GoogleApiClient needs Play services on the device): the members this app calls. The device
 * holds the step data points recorded on it; the History API answers aggregate reads by day over
 * them (see README).
 */
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

public class Bucket {

    private final List<DataSet> dataSets;

    public Bucket(DataSet dataSet) {
        this.dataSets = Collections.singletonList(dataSet);
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
