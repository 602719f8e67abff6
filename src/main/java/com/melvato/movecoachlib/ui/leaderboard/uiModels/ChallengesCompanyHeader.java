/*
 * Holds the data for a company challenge header: a title, achieved versus target distance, and
 * percent complete.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesCompanyHeader {
    private static final String TAG = ChallengesCompanyHeader.class.getSimpleName();

    public String title;

    // Challenge target progress
    public int challengeDistanceAchieved;
    public int challengeDistance;

    public double percentComplete;
}
