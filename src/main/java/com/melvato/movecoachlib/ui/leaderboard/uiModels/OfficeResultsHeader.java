package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Title of the office (or team) results section.
 */
public class OfficeResultsHeader {

    public String title;
}
