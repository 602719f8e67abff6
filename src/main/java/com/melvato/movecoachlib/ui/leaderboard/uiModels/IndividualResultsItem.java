package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * One athlete's place, with their goal, athlete type, distance and points.
 */
public class IndividualResultsItem {

    public int rank;
    public String athleteId;
    public String name;
    public String imageUrl;
    public String goal;
    public String athleteType;
    public Double distance;
    public double points;
}
