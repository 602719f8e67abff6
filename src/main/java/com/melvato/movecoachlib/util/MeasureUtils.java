/*
 * Turns raw workout numbers into display strings and fills $-prefixed placeholders in coaching
 * message templates with them. Those numbers are seconds, meters and seconds per kilometer. The
 * core formatter decides between metric and imperial, falling back to the stored user profile, and
 * then branches on the measure type. The template methods derive values such as pace or ideal
 * distance from a Stage and from lap or split figures, and pass each one through that formatter.
 * The interval and split replacers handle their own tokens first and then hand the text to the
 * stage replacer, so their templates also get the limit, ideal and target-pace tokens.
 */
package com.melvato.movecoachlib.util;

import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.model.UserProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MeasureUtils {
    /**
     * Exact international mile in meters. Distances in meters are divided by this for imperial
     * display, and paces in seconds per kilometer are multiplied by it over 1000 to get seconds
     * per mile.
     */
    public static final double METERS_PER_MILE = 1609.344;
    public static final String KILOMETER = "kilometer";
    public static final String MILE = "mile";
    /**
     * Selects the branch of stringWithMeasureType; None yields an empty string.
     */
    public enum Type { None, Time, Distance, Pace }
    /**
     * For labels, None omits the unit, Short abbreviates it (km, mi, m) and Long spells it out.
     * For distance values, Long forces two decimals, while other values round to at most two.
     */
    public enum Format { None, Short, Long }
    public enum Units {
        Default, Metric, Imperial;

        /**
         * values() returns a fresh array on every call, so this holds one array to reuse.
         */
        public static final Units[] values = values();
    }
    private static final String TAG = MeasureUtils.class.getSimpleName();
    /**
     * Placeholder tokens that the replace methods below substitute literally and case-sensitively.
     */
    private static final String VAR_LIMIT = "$limit";
    private static final String VAR_TIME = "$time";
    private static final String VAR_INTERVAL_TIME = "$intervalTime";
    private static final String VAR_SPLIT_TIME = "$splitTime";
    private static final String VAR_DISTANCE = "$distance";
    private static final String VAR_INTERVAL_PACE = "$intervalPace";
    private static final String VAR_SPLIT_PACE = "$splitPace";
    private static final String VAR_SPLIT_DISTANCE = "$splitDistance";
    private static final String VAR_TARGET_PACE = "$targetPace";
    private static final String VAR_AVERAGE_PACE = "$averagePace";
    private static final String VAR_IDEAL_TIME = "$idealTime";
    private static final String VAR_IDEAL_DISTANCE = "$idealDistance";
    
    
    /**
     * Formats input as time in seconds, distance in meters or pace in seconds per kilometer. It
     * returns an empty string for negative time, rejected pace or Type.None. label decides whether
     * unit words appear, stringValue (read only for distance and pace) decides whether and how the
     * number appears, and longForm changes the time and pace layouts.
     */
    public static String stringWithMeasureType(Type type, Units units, Format label, Format stringValue, boolean longForm,
                                               double input) {
        boolean metric = false;
        switch (units) {
            // Default follows the stored user's preference; when no user is stored, it stays
            // imperial.
            case Default: {
                UserProfile user = SharedPrefs.getUser();
                if (user != null) {
                    metric = user.useMetric();
                }
            }
            break;
            case Metric:
                metric = true;
                break;
            case Imperial:
                metric = false;
                break;
        }

        // roundDecFormat drops trailing zeros (5.5 -> "5.5", 5 -> "5"), while fixedDecFormat
        // always shows two decimals (5 -> "5.00"). Both use the default locale, so separators
        // follow the device.
        NumberFormat roundDecFormat = DecimalFormat.getInstance();
        roundDecFormat.setMinimumIntegerDigits(1);
        roundDecFormat.setMaximumFractionDigits(2);

        NumberFormat fixedDecFormat = DecimalFormat.getInstance();
        fixedDecFormat.setMinimumIntegerDigits(1);
        fixedDecFormat.setMaximumFractionDigits(2);
        fixedDecFormat.setMinimumFractionDigits(2);

        // Imperial defaults; the Distance branch overwrites them for metric.
        double dividend = METERS_PER_MILE;
        String labelString = "mi";
        String longString = MILE;

        long intValue;

        String formattedString = "";
        switch (type) {
            case Time: {
                if (input < 0) return "";
                // Rounds to whole seconds, then splits into hours, minutes and remaining seconds,
                // e.g. 3725.4 -> 3725 -> 1 h with 125 s left -> 2 min, 5 s.
                intValue = (int)Math.round(input);

                long hours = intValue / 3600;
                intValue = intValue % 3600;
                long minutes = intValue / 60;
                intValue = intValue % 60;

                // Clock style: 3725 -> "1:02:05", 125 -> "2:05", 0 -> "0:00". The hours field
                // appears only when it is nonzero.
                if (!longForm) {
                    if (hours > 0)
                        return String.format("%d:%02d:%02d", hours, minutes, intValue);
                    else
                        return String.format("%d:%02d", minutes, intValue);
                }

                // Spoken style skips zero parts, so 3725 with labels gives "1 hour 2 minutes 5
                // seconds" and 0 gives an empty string. Units are singular only for exactly 1.
                String string = "";
                if (hours > 0) {
                    string = String.format("%d ", hours);
                    if (label != Format.None)
                        string += (hours == 1) ? "hour " : "hours ";
                }

                if (minutes > 0) {
                    string += String.format("%d ", minutes);
                    if (label != Format.None)
                        string += (minutes == 1) ? "minute " : "minutes ";
                }

                if (intValue > 0) {
                    string += String.format("%d ", intValue);
                    if (label != Format.None)
                        string += (intValue == 1) ? "second" : "seconds";
                }

                return string;
            }
            case Distance:
                if (metric) {
                    dividend = 1000;
                    labelString = "km";
                    longString = KILOMETER;
                }

                // Short keeps km or mi, Long spells the unit out, and None clears it.
                if (label == Format.Short) {
                    if (!metric) {
                        labelString = "mi";
                    }
                } else if (label == Format.Long) {
                    labelString = (metric) ? KILOMETER : MILE;
                } else {
                    labelString = "";
                }

                // Imperial always shows miles, even for short distances. Metric switches to whole
                // meters below 1000 m, e.g. 800 -> "800 m" but 5000 -> "5 km".
                if (input >= dividend || !metric) {
                    NumberFormat formatter = (stringValue == Format.Long) ? fixedDecFormat : roundDecFormat;
                    formattedString = formatter.format(input/dividend);
                } else {
                    if (label == Format.Short) {
                        labelString = "m";
                    } else if (label == Format.Long) {
                        labelString = "meter";
                    }

                    formattedString = String.format("%.0f", input);
                }

                // Long labels are pluralized unless the number reads exactly "1". So 1609.344
                // imperial gives "1 mile", but the fixed format "1.00" gives "1.00 miles".
                if (label == Format.Long) {
                    labelString = (formattedString.equals("1")) ? labelString : labelString + "s";
                }

                // trim removes the leftover space when either the number or the label is omitted.
                return String.format("%s %s", (stringValue != Format.None) ? formattedString : "",
                        (label != Format.None) ? labelString : "").trim();
            case Pace:

                //to prevent integer overflows
                if (input > 30000 || input < 0 || Double.isNaN(input)) {
                    return "";
                }

                // Metric keeps seconds per kilometer, while imperial converts to seconds per mile,
                // e.g. 300 s/km * 1.609344 = 482.8 -> 483 -> "8:03". The check above already
                // turned infinite or NaN paces, as from a zero distance, into an empty string.
                intValue = (metric) ? Math.round(input) : Math.round(input * METERS_PER_MILE / 1000);
                long minutes = intValue / 60;
                long seconds = intValue % 60;

                // A pace that rounds to zero seconds is treated as no pace at all.
                if (intValue == 0) return "";

                // Long form separates minutes and seconds with a space for speech, e.g. "8 03".
                if (!longForm) formattedString = String.format("%d:%02d", minutes, seconds);
                else formattedString = String.format("%d %02d", minutes, seconds);

                // Without a label only the bare time is returned. Otherwise long form reads "8 03
                // per mile", and short form joins time and unit with the fraction slash U+2044.
                if (label != Format.None) {
                    labelString = (metric) ? "km" : "mi";
                    longString = (metric) ? KILOMETER : MILE;
                } else {
                    return formattedString;
                }

                //if we have string value, return full value
                return (longForm) ? String.format("%s per %s",
                        (stringValue != Format.None) ? formattedString : "", longString) :
                        String.format("%s \u2044 %s",
                                (stringValue != Format.None) ? formattedString : "", labelString);

            default:
                return "";
        }
    }

    /**
     * Shorthand used by the replace methods. The value is always rounded (Short), and longForm
     * chooses spelled-out unit labels along with the spoken time and pace layouts.
     */
    public static String stringWithMeasureType(Type type, Units units, double input, boolean longForm) {
        return stringWithMeasureType(type, units,
                (longForm) ? Format.Long : Format.Short,
                Format.Short, longForm, input);
    }
    
    /**
     * Fills stage-level tokens: $limit in the stage's own units, and $idealTime or $idealDistance
     * from the limit and target pace. $targetPace uses the user's default units instead of the
     * stage's. Tokens that cannot be derived stay in the text, such as the ideal values when
     * target pace is 0 or the limit type is Pace.
     */
    public static String replaceStageVars(String text, Stage stage, boolean longForms) {
        String limitString = stringWithMeasureType(stage.limitType(), stage.unitsType(), stage.limitValue(), longForms);
        text = text.replace(VAR_LIMIT, limitString);
        if (stage.limitType() == Type.Time) {
            text = text.replace(VAR_IDEAL_TIME, limitString);
            if (stage.targetPace() != 0) {
                // Seconds divided by seconds per km gives km, and times 1000 gives meters: 1800 s
                // at 300 s/km -> 6000 m.
                double distance = stage.limitValue() / stage.targetPace() * 1000;
                String distanceString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, stage.unitsType(),
                        distance, longForms);
                text = text.replace(VAR_IDEAL_DISTANCE, distanceString);
            }
        } else if (stage.limitType() == Type.Distance) {
            text = text.replace(VAR_IDEAL_DISTANCE, limitString);
            if (stage.targetPace() != 0) {
                // Meters times seconds per km over 1000 gives seconds: 5000 m at 300 s/km -> 1500
                // s.
                double time = stage.limitValue() * stage.targetPace() / 1000;
                String timeString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, stage.unitsType(),
                        time, longForms);
                text = text.replace(VAR_IDEAL_TIME, timeString);
            }
        }

        if (stage.targetPace() != 0) {
            String targetPaceString = stringWithMeasureType(MeasureUtils.Type.Pace, Units.Default, stage.targetPace(), longForms);
            text = text.replace(VAR_TARGET_PACE, targetPaceString);
        }
        return text;
    }
    
    /**
     * Fills lap tokens from the lap's duration in seconds and distance in meters, then the stage
     * tokens. Each token is formatted only when it occurs in the text.
     */
    public static String replaceIntervalMessageVars(String text, Stage stage, double lapDuration, double lapDistance, boolean longForms) {
        if (text.indexOf(VAR_TIME) != -1) {
            String durationString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, stage.unitsType(),
                    lapDuration, longForms);
            text = text.replace(VAR_TIME, durationString);
        }

        if (text.indexOf(VAR_DISTANCE) != -1) {
            String distanceString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, stage.unitsType(),
                    lapDistance, longForms);
            text = text.replace(VAR_DISTANCE, distanceString);
        }

        if (text.indexOf(VAR_AVERAGE_PACE) != -1) {
            // Pace in seconds per km: 600 s over 2000 m -> 300 s/km. A zero distance gives
            // infinity or NaN, which the pace formatter turns into an empty string.
            double averagePace = lapDuration / lapDistance * 1000;
            String averagePaceString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, Units.Default,
                    averagePace, longForms);
            text = text.replace(VAR_AVERAGE_PACE, averagePaceString);
        }

        // $intervalTime and $time both render lapDuration, and $intervalPace repeats the
        // $averagePace computation.
        if (text.indexOf(VAR_INTERVAL_TIME) != -1) {
            String timeString = stringWithMeasureType(MeasureUtils.Type.Time, stage.unitsType(), lapDuration, longForms);
            text = text.replace(VAR_INTERVAL_TIME, timeString);
        }

        if (text.indexOf(VAR_INTERVAL_PACE) != -1) {
            double averagePace = lapDuration / lapDistance * 1000;
            String paceTime = MeasureUtils.stringWithMeasureType(Type.Pace, Units.Default, averagePace, longForms);
            text = text.replace(VAR_INTERVAL_PACE, paceTime);
        }
        
        return MeasureUtils.replaceStageVars(text, stage, longForms);
    }

    /**
     * $splitTime, $splitDistance and $splitPace come from the split, and $distance comes from
     * totalDistance. $averagePace uses the averagePace argument unchanged, and the stage tokens
     * are filled last.
     */
    public static String replaceSplitMessageVars(String text, Stage stage, double splitDuration, double splitDistance, double totalDistance, double averagePace, boolean longForms) {
        if (text.indexOf(VAR_SPLIT_TIME) != -1) {
            String splitDurationString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time,
                    stage.unitsType(), splitDuration, longForms);
            text = text.replace(VAR_SPLIT_TIME, splitDurationString);
        }

        if (text.indexOf(VAR_SPLIT_DISTANCE) != -1) {
            String distanceString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, stage.unitsType(),
                    splitDistance, longForms);
            text = text.replace(VAR_SPLIT_DISTANCE, distanceString);
        }

        if (text.indexOf(VAR_DISTANCE) != -1) {
            String distanceString = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance,
                    stage.unitsType(), totalDistance, longForms);
            text = text.replace(VAR_DISTANCE, distanceString);
        }

        if (text.indexOf(VAR_SPLIT_PACE) != -1) {
            // Same seconds-per-km derivation as for laps; a zero split distance yields an empty
            // pace.
            double paceValue = splitDuration / splitDistance * 1000;
            String paceTime = MeasureUtils.stringWithMeasureType(Type.Pace, Units.Default, paceValue, longForms);
            text = text.replace(VAR_SPLIT_PACE, paceTime);
        }

        if (text.indexOf(VAR_AVERAGE_PACE) != -1) {
            String paceTime = MeasureUtils.stringWithMeasureType(Type.Pace, Units.Default, averagePace, longForms);
            text = text.replace(VAR_AVERAGE_PACE, paceTime);
        }

        return MeasureUtils.replaceStageVars(text, stage, longForms);
    }

    /**
     * Plain number formatting with no unit conversion, up to two decimals in the default locale:
     * 1234.567 -> "1,234.57" in an English locale.
     */
    public static String formatDistance(double distance) {
        NumberFormat distanceFormatter = DecimalFormat.getInstance();
        distanceFormatter.setMinimumIntegerDigits(1);
        distanceFormatter.setMaximumFractionDigits(2);
        return distanceFormatter.format(distance);
    }

    /**
     * One-decimal variant: 3.14159 -> "3.1".
     */
    public static String formatDistanceOneDecimal(double distance) {
        NumberFormat distanceFormatter = DecimalFormat.getInstance();
        distanceFormatter.setMinimumIntegerDigits(1);
        distanceFormatter.setMaximumFractionDigits(1);
        return distanceFormatter.format(distance);
    }

    /**
     * 3.1 miles -> 3.1 * 1609.344 / 1000 = 4.989 km.
     */
    public static double milesToKms(double distance) {
        return distance * METERS_PER_MILE / 1000;
    }
}
