/*
 * Holds the data for an office challenge header: two titles, an image URL, the office id, achieved
 * versus target distance and percent complete.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesOfficeHeader {
    private static final String TAG = ChallengesOfficeHeader.class.getSimpleName();

    public String title;
    public String challengeTitle;
    public String officeImageUrl;

    // Challenge target progress
    public int challengeDistanceAchieved;
    public int challengeDistance;

    public String officeId;

    public double percentComplete;
}
