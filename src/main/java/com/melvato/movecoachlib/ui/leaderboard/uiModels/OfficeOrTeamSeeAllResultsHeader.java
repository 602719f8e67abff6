package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Title of the full office (or team) results list.
 */
public class OfficeOrTeamSeeAllResultsHeader {

    public String title;
}
