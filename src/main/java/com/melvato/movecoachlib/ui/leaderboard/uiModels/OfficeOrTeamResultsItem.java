package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * One office's or team's place, with its distance and points.
 */
public class OfficeOrTeamResultsItem {

    public int rank;
    public String id;
    public String name;
    public int members;
    public double distance;
    public double points;
}
