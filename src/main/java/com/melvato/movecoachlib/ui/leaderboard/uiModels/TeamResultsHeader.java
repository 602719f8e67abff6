package com.melvato.movecoachlib.ui.leaderboard.uiModels;

/**
 * Title of the team results section; isNormalized when teams are ranked per member.
 */
public class TeamResultsHeader {

    public String title;
    public boolean isNormalized;
}
