/*
 * Maps a tracking-source name, matched case-insensitively, to the drawable id of its logo, and
 * returns -1 for names it does not recognize.
 */
package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;

public class TrackedBy {
    private static final String TAG = "TrackedBy";
    public static int getTrackedByDrawable(String trackedBy) {
        // Lowercasing lets "Garmin" and "garmin" match; a null name throws NullPointerException
        // here.
        switch (trackedBy.toLowerCase()) {
            case "garmin":
                return R.drawable.garmin;
            // Vivofit shares the Garmin logo.
            case "vivofit":
                return R.drawable.garmin;
            case "manual":
            case "mobile":
                // Manual and mobile entries show the host app's own logo, chosen from App flags:
                // the Runcoach or Movecoach logo, or its mobile variant for "mobile".
                int drawableResource = App.isRuncoach() ? R.drawable.runcoach : R.drawable.movecoach;
                if (App.isRuncoach()) {
                    if (trackedBy.toLowerCase().equals("mobile")) {
                        drawableResource = R.drawable.runcoach_mobile;
                    }
                } else {
                    if (trackedBy.toLowerCase().equals("mobile")) {
                        drawableResource = R.drawable.movecoach_mobile;
                    }
                }
                // This flag overrides both choices above, so manual and mobile entries get the
                // same logo as "runnersworld".
                if (App.isRunnersWorld()) {
                    drawableResource = R.drawable.rw_tracked_by;
                }
                return drawableResource;
            case "fitbit":
                return R.drawable.fitbit;
            case "jawbone":
                return R.drawable.jawbone;
            case "strava":
                return R.drawable.strava;
            case "runkeeper":
                return R.drawable.runkeeper;
            case "nike":
                return R.drawable.nike;
            case "healthkit":
                return R.drawable.healthkit;
            case "googlefit":
                return R.drawable.gfit_tracked_logo;
            case "runnersworld":
                return R.drawable.rw_tracked_by;
            // Unknown sources return -1 instead of a resource id.
            default:
                return -1;
        }
    }
}
