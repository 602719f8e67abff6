/*
 * Holds the data for an exec challenge header: two titles, an image URL, the exec id, achieved
 * versus target distance and percent complete.
 */
package com.melvato.movecoachlib.ui.leaderboard.uiModels;

public class ChallengesExecHeader {
    private static final String TAG = ChallengesExecHeader.class.getSimpleName();

    public String title;
    public String challengeTitle;
    public String execImageUrl;

    // Challenge target progress
    public int challengeDistanceAchieved;
    public int challengeDistance;

    public String execId;

    public double percentComplete;
}
