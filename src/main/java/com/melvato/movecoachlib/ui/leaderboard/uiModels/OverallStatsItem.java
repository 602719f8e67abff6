package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * One overall figure, such as the company's total distance.
 */
public class OverallStatsItem {

    public String title;
    public String value;
}
