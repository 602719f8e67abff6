/*
 * Plain holder for the company leaderboard, built from the leaderboard UI model types; it has no
 * logic, so whatever fills it decides every value.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.ui.leaderboard.uiModels.ChallengesCompanyHeader;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.IndividualResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OfficeOrTeamResultsItem;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.OverallStatsItem;

import java.util.List;

/**
 * The company's results (GET movecoachapi/v3/leaderboard/company/points/1). Each ranking comes
 * twice: by distance and by points. teamResults is null when the company has no teams.
 */
public class PPCompanyLeaderboardData {

    public boolean showPoints;
    public boolean normalized;
    public boolean normalizedMilesActive;
    public ChallengesCompanyHeader challengesCompanyHeader;
    /**
     * Each list ending in Points pairs with the list before it; any list left unset stays null, so
     * check before use.
     */
    public List<OfficeOrTeamResultsItem> teamResults;
    public List<OfficeOrTeamResultsItem> teamPointsResults;
    public List<OfficeOrTeamResultsItem> officeResults;
    public List<OfficeOrTeamResultsItem> officePointsResults;
    public List<IndividualResultsItem> topMoverItems;
    public List<IndividualResultsItem> topMoverPointsItems;
    public List<MilestonesItem> milestonesItems;
    public List<OverallStatsItem> overallStatsItems;
}
