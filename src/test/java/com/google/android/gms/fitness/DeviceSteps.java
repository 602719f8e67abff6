package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

/**
 * Test code's hold on the Google Fit stand-in: the steps the device has recorded.
 */
public final class DeviceSteps {

    private DeviceSteps() {
    }

    public static void record(long startMillis, int steps) {
        Fitness.recorded.add(new DataPoint(DataType.TYPE_STEP_COUNT_DELTA, startMillis, startMillis + 60_000, steps));
    }

    public static void clear() {
        Fitness.recorded.clear();
    }
}
