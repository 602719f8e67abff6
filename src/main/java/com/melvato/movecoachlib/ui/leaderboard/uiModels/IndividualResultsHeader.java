package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Heads a ranking of athletes; an exec's ranking has a see-all button after its first rows.
 */
public class IndividualResultsHeader {

    public String title;
    public boolean isExec;
}
