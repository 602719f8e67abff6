/*
 * Reports whether the device declares the step-counter sensor feature by asking the given
 * context's PackageManager; no sensor is opened.
 */
package com.melvato.movecoachlib;

import android.content.Context;
import android.content.pm.PackageManager;

public class IsStepCounterAvailable {
    private static final String TAG = "IsStepCounterAvailable";

    public boolean execute(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
    }
}
