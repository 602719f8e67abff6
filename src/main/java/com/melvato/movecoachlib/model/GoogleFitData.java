package com.melvato.movecoachlib.model;

import java.util.List;

/**
 * Daily step totals read from Google Fit.
 */
public class GoogleFitData {

    public final List<Data> data;

    public GoogleFitData(List<Data> data) {
        this.data = data;
    }

    public static class Data {
        /** The start of the day. */
        public final long startMillis;
        public final String steps;

        public Data(long startMillis, String steps) {
            this.startMillis = startMillis;
            this.steps = steps;
        }
    }
}
