package com.melvato.movecoachlib.model;

/**
 * The user's best time at one race distance.
 */
public class PersonalBest {
    public String distanceName;
    public String raceDate;
    public String raceDateFormat;
    public String raceTime;
    public String raceName;
}
